package com.jallazo.inblue.sdk.virtualkeymanager;

public class SigningRequest
{
    private final String etag;
    private final String dgi;
    private final String id;


    /**
     * The parameter order differs from the field declaration order. Keep of() and the constructor
     * aligned so id, dgi and etag do not swap.
     */
    private SigningRequest(String id, String dgi, String etag)
    {
        this.etag = etag;
        this.dgi = dgi;
        this.id = id;
    }


    public static SigningRequest of(String id, String dgi, String etag)
    {
        return new SigningRequest(id,dgi, etag);
    }


    String getDgi()
    {
        return dgi;
    }


    public String getEtag()
    {
        return etag;
    }


    public String getId()
    {
        return id;
    }
}

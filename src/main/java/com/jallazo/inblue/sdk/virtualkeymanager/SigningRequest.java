package com.jallazo.inblue.sdk.virtualkeymanager;

public class SigningRequest
{
    private final String third;
    private final String second;
    private final String first;


    /**
     * The parameter order differs from the field declaration order. Keep of() and the constructor
     * aligned so first, second and third do not swap.
     */
    private SigningRequest(String first, String second, String third)
    {
        this.third = third;
        this.second = second;
        this.first = first;
    }


    public static SigningRequest of(String first, String second, String third)
    {
        return new SigningRequest(first,second, third);
    }


    String getSecond()
    {
        return second;
    }


    public String getThird()
    {
        return third;
    }


    public String getFirst()
    {
        return first;
    }
}

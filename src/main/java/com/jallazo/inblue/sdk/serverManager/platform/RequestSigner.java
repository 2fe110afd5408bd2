package com.jallazo.inblue.sdk.serverManager.platform;

import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyManager;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.Headers;
import okhttp3.Request;

import okio.Buffer;

/**
 * Local implementation of a signature scheme modelled on AWS signature v4,
 * used to build the Authorization header of web service requests.
 */
public class RequestSigner {

	/**
	 * Log tag shared by every trace line this signer writes.
	 */
	private static final String TAG = "Inblue.WSAuthentication";
	
	/**
	 * Supplies the key id for the credential scope and produces the final signature.
	 */
	private VirtualKeyManager credentialsManager;
	
	// the expected algorithm if request signed
	private String algorithm = "INBLUE-HMAC-SHA256";
	
	/**
	 * The fields below keep the intermediate results of the last buildAuthorizationHeader call, so
	 * the protected getters can read them afterwards.
	 */
	private String httpMethod;
	private String canonicalUri;
	private String canonicalQuery;
	private String canonicalHeaders;
	private String signedHeaders;
	private String payload;
	private String canonicalRequest;
	/**
	 * Set from the X-Inblue-Date header; date holds its first 8 characters and is used both in the
	 * credential scope and when signing.
	 */
	protected String date = "";
	protected String dateTime = "";
	private String hashedCanonicalRequest = "";
	
	private String stringToSign = "";
	private String signature = "";
	
	public RequestSigner(VirtualKeyManager credentialsManager) {
	    this.credentialsManager = credentialsManager;
    }
	
	/**
	 * Trims a string: replace multiple spaces by one space, remove first and
	 * last spaces.
	 * 
	 * @param str
	 * @return
	 */
	private String trimSpaces(String str) {
		// Only the space character is handled, not tabs or newlines. For example "  a   b "
		// becomes "a b".
		String trimmed;
		// remove the leading spaces.
		trimmed = str.replaceFirst("^[ ]*", "");
		// replace multiple spaces by one space.
		trimmed = trimmed.replaceAll("[ ]+", " ");
		// remove ending spaces.
		trimmed = trimmed.replaceFirst("[ ]+$", "");
		return trimmed;
	}
	
	/**
	 * Replace a character of a string by hexadecimal percent encode. For
	 * example, if you want to replace the character 'X' to be percent encoded
	 * with the value '2A' : "percentEncodeAt("helXlo", 3, "2A");" and the
	 * string "helXlo" become "hel%2Alo"
	 * 
	 * @param str
	 *            String on which apply the percent encode.
	 * @param pos
	 *            The position of the character.
	 * @param val
	 *            The hexadecimal value of the character, to be percent encoded.
	 * @return
	 */
	private String percentEncodeAt(String str, int pos, String val) {
		// Replaces one character with "%" plus val, so the string grows by val.length()
		// characters.
		StringBuilder strB = new StringBuilder(str);
		strB.deleteCharAt(pos);
		strB.insert(pos, "%" + val);
		return strB.toString();
	}
	
	/**
	 * Get the string to sign part of the request.
	 * 
	 * The string to sign is constructed in the following format:
	 * 
	 * Algorithm '\n' RequestDateTime '\n' CredentialScope '\n'
	 * HashedCanonicalRequest
	 * 
	 * @param hashedCanonicalRequest
	 *            HashedCanonicalRequest
	 * @param credentialScope
	 *            CredentialScope of the request
	 * @return Returns the string to sign.
	 * @throws IOException
	 */
	private String buildStringToSign(String hashedCanonicalRequest, String credentialScope) throws IOException {
	    LogManager.i(TAG, "getStringToSign()");
		// Lines are joined with "\n" and the last line has no trailing newline, so the client and
		// the server must build exactly the same text.
		String stringToSign = algorithm + "\n" + dateTime + "\n" + credentialScope + "\n" + hashedCanonicalRequest;

		LogManager.i(TAG, "String To Sign: " + stringToSign);
		return stringToSign;
	}
	
	/*
	 * Build the canonical headers part of your request. Header names are
	 * lowercased and values trimmed; each "name:value" pair ends with a
	 * newline. The Authorization header is skipped.
	 * 
	 * @param request
	 * 
	 * @return
	 * 
	 * @throws IOException
	 */

	private String getCanonicalHeaders(Request request) throws IOException {
		LogManager.i(TAG, "getCanonicalHeadersFromRequest()");

		Headers headers = request.headers();
		String canonicalHeaders = "";
		int headersSize = headers.size();
		// we need to get all the header names and values in one string,
		// according to the specifications
		for (int i = 0; i < headersSize; i++) {
			// The match is case-sensitive. The request is normalized to lowercase names before
			// this runs.
			if (!headers.name(i).equals("Authorization")) {
				// Every entry ends with "\n", and the canonical request adds one more newline
				// after this block.
				canonicalHeaders += headers.name(i).toLowerCase() + ":" + trimSpaces(headers.value(i)) + "\n";
			}
		}

		return canonicalHeaders;
	}

	/*
	 * Gets hashed string by SHA-256.
	 * 
	 * @param string
	 * 
	 * @return Returns hashed string.
	 * 
	 * @throws UnsupportedEncodingException
	 */
	private String hashSha256(String string) throws UnsupportedEncodingException {
		LogManager.i(TAG, "getHashedString()");

		MessageDigest digest = null;
		try {
			// If SHA-256 is not available, the exception is only printed and digest stays null.
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		digest.update(string.getBytes("UTF-8"));
		byte[] byteData = digest.digest();

		// Signum 1 reads the digest as an unsigned number. %064x pads it to 64 hex digits, so a
		// digest that starts with 0x0a gives "0a..." and the leading zero is kept.
		BigInteger bigInteger = new BigInteger(1, byteData);
		String hashText = String.format("%064x", bigInteger);

		return hashText.toLowerCase();
	}

	/*
	 * Builds the canonical query string of the request: the parameter names
	 * are sorted in ascending order, each name and value is URI-encoded, and
	 * the pairs are written as "name=value" joined by '&'.
	 * 
	 * @param request
	 * @return
	 * @throws IOException
	 */
	private String getCanonicalQueryString(Request request) throws IOException {
		LogManager.i(TAG, "getCanonicalQueryStringFromRequest()");

		String canonicalQuery = "";
		// Only the first value of each parameter name is signed, because queryParameter returns
		// the first value.
		Set<String> qParamsSet = request.url().queryParameterNames();

		if (qParamsSet.size() > 0) {
			// copy and order parameters
			Set<String> sortedSet = new TreeSet<String>();

			for (String param : qParamsSet) {
				sortedSet.add(param);
			}

			// iterate parameters and build query string

			for (String param : sortedSet) {

				// concatenate the rest
				String paramValue = request.url().queryParameter(param);
				canonicalQuery += uriEncode(param) + "=" + uriEncode(paramValue == null ? "" : paramValue) + "&";
			}

			// Removes the trailing '&'. With no parameters the result is the empty string.
			if (canonicalQuery.length() > 0) {
				// cut off last "&"
				canonicalQuery = canonicalQuery.substring(0, canonicalQuery.length() - 1);
			}
		}

		return canonicalQuery;
	}

	/*
	 * Build the canonical uri part of the request: the path of the request URI.
	 * 
	 * @param request
	 * 
	 * @return
	 * 
	 * @throws IOException
	 */
	private String getCanonicalUri(Request request) throws IOException {
		LogManager.i(TAG, "getCanonicalURIStringFromRequest()");

		String canonicalUri = "";

		// The decoded path is signed, not the raw encoded path.
		canonicalUri = request.url().uri().getPath();

		return canonicalUri;
	}

	/*
	 * URI-encode a value. The unreserved characters A-Z, a-z, 0-9, hyphen
	 * (-), underscore (_), period (.), and tilde (~) are kept. Every other
	 * character is replaced by '%' followed by its character code in
	 * uppercase hexadecimal.
	 * 
	 * @param value
	 * 
	 * @return
	 */
	private String uriEncode(String value) {
		String canonicalUrl = value;

		// pos tracks the position in the encoded string, which grows with each replacement
		int pos = 0;
		for (int i = 0; i < value.length(); i++) {
			Character char1 = value.charAt(i);
			if (!((char1 >= '0' && char1 <= '9') || (char1 >= 'a' && char1 <= 'z') || (char1 >= 'A' && char1 <= 'Z')
					|| (char1 == '-') || (char1 == '_') || (char1 == '.') || (char1 == '~'))) {
				// %02X gives two digits only for character codes up to 0xFF.
				String hexValue = String.format("%02X", (int) char1);
				canonicalUrl = percentEncodeAt(canonicalUrl, pos, hexValue);
				pos += hexValue.length();
			}
			pos++;
		}

		return canonicalUrl;
	}

	/*
	 * Creates the hashed representation of the canonical request. The canonical
	 * request is constructed in the following format:
	 * 
	 * CanonicalRequest = HTTPRequestMethod '\n' CanonicalURI '\n'
	 * CanonicalQueryString '\n' CanonicalHeaders '\n' SignedHeaders '\n'
	 * HexEncode(Hash(RequestPayload))
	 * 
	 * Hexadecimal encoding is performed using lowercase characters
	 * 
	 * @param request
	 * @return
	 * @throws IOException
	 */
	private String computeHashedCanonicalRequest(Request request) throws IOException {
		LogManager.i(TAG, "getHashedCanonicalRequest()");

		String hashedCanonicalRequest = "";

		// The signed headers string is also stored in a field here, and buildAuthorizationHeader
		// reads it later.
		httpMethod = request.method();
		canonicalUri = getCanonicalUri(request);
		canonicalQuery = getCanonicalQueryString(request);
		canonicalHeaders = getCanonicalHeaders(request);
		signedHeaders = getSignedHeaders(request);

		// hash the request body
		payload = readPayload(request);

		String payloadHash = hashSha256(payload);

		// The empty line after the headers block comes from the block's own trailing newline plus
		// this separator.
		canonicalRequest = httpMethod + "\n" + canonicalUri + "\n" + canonicalQuery + "\n" + canonicalHeaders + "\n"
				+ signedHeaders + "\n" + payloadHash;
		LogManager.i(TAG, "Canonical Header: \n" + canonicalRequest);

		// The canonical request is hashed again, and the resulting hex becomes the last line of
		// the string to sign.
		hashedCanonicalRequest = hashSha256(canonicalRequest);

		return hashedCanonicalRequest;
	}

	/*
	 * Normalize the original header to put them in canonical format, sorted in
	 * ASCII order.
	 * 
	 * @param request
	 * 
	 * @return
	 */
	private Request normalizeHeaders(Request req) {
		// a tree set will order the strings according to ASCII code, which is
		// what we want
		Set<String> sortedSet = new TreeSet<String>();

		// Header names are rebuilt in sorted, lowercase order, so the canonical headers and signed
		// headers list them in the same order.
		Headers.Builder filteredHeaders = new Headers.Builder();
		Headers headers = req.headers();

		// we add all the header names into the set
		// lower case them all
		for (String key : headers.names()) {
			// Names that differ only in case become one entry.
			sortedSet.add(key.toLowerCase());
		}

		// copy the headers in our filteredHeaders
		// with lower case names
		for (String key : sortedSet) {
			// headers.get is case-insensitive and returns a single value, so only one value of a
			// repeated header is kept.
			filteredHeaders.add(key, headers.get(key));
		}

		// create a new request, with filtered headers
		Request request = req.newBuilder().headers(filteredHeaders.build()).build();

		return request;
	}

	/**
	 * Get the signed headers part of the request: the lowercased header names,
	 * except Authorization, joined by ';'.
	 * @param req a request
	 * @return the signed headers list.
	 */
	private String getSignedHeaders(Request req) {
	    LogManager.i(TAG, "getSignedHeadersFromRequest()");
		
		Headers headers = req.headers();
  	    int headersSize = headers.size();
		String canonicalHeaders = "";
		
		// Uses the same filter and order as getCanonicalHeaders, so both lists stay in step.
		for(int i = 0; i < headersSize; i++){
			if (!headers.name(i).equals("Authorization")){
			    canonicalHeaders += headers.name(i).toLowerCase() + ";";
			}
		}
		if(canonicalHeaders.length() > 0){
			canonicalHeaders = canonicalHeaders.substring(0, canonicalHeaders.length()-1);
		}
		return canonicalHeaders;
	}

	/*
	 * Sign the string with the credentials manager, using the request date.
	 * 
	 * @param message
	 * 
	 * @return the signed string.
	 */
	protected String signWithCredentials(String message) {
		LogManager.i(TAG, "getSignedStringFromCredentialsManager()");

		// The date is passed along with the message so the signing can use a key scoped to that
		// day.
		String credentialKey = credentialsManager.signStringForPlatformRequest(message, date);

		return credentialKey;
	}

    /**
     * Read payload. For example, POST, PUT json...
     * 
     * @return payload of request (string).
     */
    protected String readPayload(final Request request) throws IOException {
        LogManager.i(TAG, "getPayloadFromRequest()");

        String payload = "";
        try {
            Buffer buffer = new Buffer();
            // A null body, such as on a GET, throws NullPointerException here. It is caught and
            // the payload becomes empty, which hashes as the empty string.
            request.body().writeTo(buffer);
            // Read with the platform default charset, then hashed as UTF-8.
            payload = buffer.clone().readString(Charset.defaultCharset());
        } catch (final IOException | NullPointerException ex) {
            /* 
             * okhttp -> NullPointerException if the operation is a GET
             */
        }

        return payload;
    }
    
    /**
     * Handle the supplied request and compute the Authorization header value.
     * 
     * @param request a valid Request object.
     * @throws IOException
     */
    public String buildAuthorizationHeader (Request request) throws IOException {
        LogManager.i(TAG, "handleRequest()");
        
        String credentialScopeString = "";
    	String authorization = "";
    	
        // ask the credentials manager for keyIdLocalSession
    	String keyIdLocalSession = credentialsManager.getAccessId();
    	
    	// Must run before the date lookup and the canonical parts are built, because they all rely
    	// on the sorted, lowercase headers.
    	request = normalizeHeaders(request);
    	
    	// The X-Inblue-Date header is required. If it is missing, dateTime is null and the
    	// substring call throws. It must also have at least 8 characters.
    	dateTime = request.headers().get("X-Inblue-Date");
    	// Assumes the value starts with a yyyyMMdd-style date. For example "20240101T120000Z"
    	// gives "20240101".
    	date = dateTime.substring(0, 8);

        // set the key id and date in the scope string
        credentialScopeString = keyIdLocalSession + "/" + date + "/smartphone/request";
        
        // build the hashed canonical
    	hashedCanonicalRequest = computeHashedCanonicalRequest(request);
    	
    	// generate the string to sign
    	stringToSign = buildStringToSign(hashedCanonicalRequest, credentialScopeString);
    	
    	// sign the string with the credentials manager
    	signature = signWithCredentials(stringToSign);
    	
		// build the authorization header value.
    	authorization = algorithm + " Credential=" + credentialScopeString + ", SignedHeaders=" + signedHeaders +
        		", Signature=" + signature;
    	
        // The signed headers value comes from the field set inside computeHashedCanonicalRequest,
        // so that call must come first.
        LogManager.i(TAG, "handleRequest() result computed");
        
        return authorization;
    }
    /**
     * Get the canonical request.
     * 
     * @return the canonical request.
     */
    protected String getCanonicalRequest(){
    	return canonicalRequest;
    }
    
    /**
     * Get the hashedCanonicalRequest.
     * 
     * @return the hashedCanonicalRequest.
     */
    protected String getHashedCanonicalRequest(){
    	return hashedCanonicalRequest;
    }
    
    /**
     * Get the request payload.
     * 
     * @return the payload.
     */
    protected String getPayload(){
    	return payload;
    }
    
    /**
     * Get the signature string.
     * 
     * @return the signature.
     */
    protected String getSignature(){
    	return signature;
    }
    
    /**
     * Get the stringToSign.
     * 
     * @return the stringToSign.
     */
    protected String getStringToSign(){
    	return stringToSign;
    }
}

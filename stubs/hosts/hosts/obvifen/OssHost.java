/*
 * Serves objects per bucket and key from memory for the requests MockWebServer hands to dispatch.
 * Dispatch splits the path into bucket and key, refuses unsigned or wrongly signed requests, and
 * then writes, appends, reads or lists. Signatures are checked against the secrets that
 * issueCredentials records in credentials, so a client is served only after it has credentials
 * from this same instance.
 */
package hosts.obvifen;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for Aliyun OSS (OssConfig.ENDPOINT), which can't be had: the REST subset the OSS Android
 * SDK sends for the app's calls, path-style (/bucket/key, as the SDK addresses an endpoint given as an
 * IP): PutObject, AppendObject (?append&position=, refused with 409 unless the position is the
 * object's length; answers x-oss-next-append-position), GetObject, HeadObject and ListObjects
 * (prefix, delimiter, marker, max-keys), with the ETag and x-oss-hash-crc64ecma headers the SDK
 * checks and OSS's XML error bodies. Objects are kept per bucket and key. Requests must be signed
 * (Authorization "OSS id:signature", HMAC-SHA1 over the canonical request) with temporary (STS)
 * credentials this host issued, given to the app by the API's /api/app/token as the JSON
 * OSSAuthCredentialsProvider reads.
 */
public class OssHost extends Dispatcher {

    static final long CREDENTIAL_SECONDS = 60 * 60;

    final SecureRandom random = new SecureRandom();
    final Map<String, TreeMap<String, Blob>> buckets = new HashMap<>();
    final Map<String, String[]> credentials = new HashMap<>();
    int requests;

    static class Blob {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        boolean appendable;
        long modified;
    }

    public OssHost(String... bucketNames) {
        for (String name : bucketNames) {
            buckets.put(name, new TreeMap<String, Blob>());
        }
    }

    /** Temporary credentials of the buckets, in the STS JSON form. */
    public synchronized JsonObject issueCredentials() {
        String id = "STS." + hex(8);
        long expiry = System.currentTimeMillis() + CREDENTIAL_SECONDS * 1000;
        String[] secret = {hex(16), hex(24), String.valueOf(expiry)};
        credentials.put(id, secret);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject json = new JsonObject();
        json.addProperty("StatusCode", 200);
        json.addProperty("AccessKeyId", id);
        json.addProperty("AccessKeySecret", secret[0]);
        json.addProperty("SecurityToken", secret[1]);
        json.addProperty("Expiration", iso.format(new Date(expiry)));
        return json;
    }

    /** A copy of an object's bytes, or null. */
    public synchronized byte[] object(String bucket, String key) {
        Blob blob = buckets.containsKey(bucket) ? buckets.get(bucket).get(key) : null;
        return blob == null ? null : blob.data.toByteArray();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        requests++;
        HttpUrl url = request.getRequestUrl();
        List<String> segments = url.pathSegments();
        String bucket = segments.get(0);
        StringBuilder key = new StringBuilder();
        for (int i = 1; i < segments.size(); i++) {
            key.append(i > 1 ? "/" : "").append(segments.get(i));
        }
        String method = request.getMethod();
        if (!signed(request, url, bucket, key.toString())) {
            return error(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.", method);
        }
        TreeMap<String, Blob> objects = buckets.get(bucket);
        if (objects == null) {
            return error(404, "NoSuchBucket", "The specified bucket does not exist.", method);
        }
        if (key.length() == 0) {
            return method.equals("GET") ? list(bucket, objects, url) : error(405, "MethodNotAllowed", "Not supported.", method);
        }
        Blob blob = objects.get(key.toString());
        byte[] body = request.getBody().readByteArray();
        if (method.equals("PUT")) {
            blob = new Blob();
            blob.data.write(body, 0, body.length);
            blob.modified = System.currentTimeMillis();
            objects.put(key.toString(), blob);
            return headers(new MockResponse(), blob);
        }
        if (method.equals("POST") && url.queryParameterNames().contains("append")) {
            long position = Long.parseLong(url.queryParameter("position"));
            long length = blob == null ? 0 : blob.data.size();
            if (blob != null && !blob.appendable) {
                return error(409, "ObjectNotAppendable", "The object is not appendable.", method);
            }
            if (position != length) {
                return error(409, "PositionNotEqualToLength", "Position is not equal to file length.", method)
                        .setHeader("x-oss-next-append-position", length);
            }
            if (blob == null) {
                objects.put(key.toString(), blob = new Blob());
                blob.appendable = true;
            }
            blob.data.write(body, 0, body.length);
            blob.modified = System.currentTimeMillis();
            return headers(new MockResponse(), blob).setHeader("x-oss-next-append-position", blob.data.size());
        }
        if (blob == null) {
            return error(404, "NoSuchKey", "The specified key does not exist.", method);
        }
        if (method.equals("HEAD")) {
            return headers(new MockResponse(), blob).setHeader("Content-Length", blob.data.size());
        }
        if (method.equals("GET")) {
            // The whole object is sent whatever Range header the request has, unlike OSS, which
            // answers a valid range with only those bytes and status 206.
            return headers(new MockResponse().setBody(new Buffer().write(blob.data.toByteArray())), blob);
        }
        // Any other method, DELETE among them, gets 405 here, while OSS deletes the object on
        // DELETE.
        return error(405, "MethodNotAllowed", "Not supported.", method);
    }

    /** Checks the OSS signature of the request against the issued credentials. */
    boolean signed(RecordedRequest request, HttpUrl url, String bucket, String key) {
        String auth = request.getHeader("Authorization");
        if (auth == null || !auth.startsWith("OSS ") || auth.indexOf(':') < 0) return false;
        String id = auth.substring(4, auth.lastIndexOf(':'));
        String[] secret = credentials.get(id);
        if (secret == null || Long.parseLong(secret[2]) < System.currentTimeMillis()
                || !secret[1].equals(request.getHeader("x-oss-security-token"))) {
            return false;
        }
        StringBuilder toSign = new StringBuilder(request.getMethod()).append('\n');
        // Content-MD5 is only signed here and never compared with the body, unlike OSS, which
        // refuses a body that does not match it with InvalidDigest.
        toSign.append(header(request, "Content-MD5")).append('\n');
        toSign.append(header(request, "Content-Type")).append('\n');
        // The Date header is only signed and never compared with the clock, unlike OSS, which
        // refuses a request whose time is too far from its own.
        toSign.append(header(request, "Date")).append('\n');
        TreeMap<String, String> ossHeaders = new TreeMap<>();
        for (String name : request.getHeaders().names()) {
            if (name.toLowerCase(Locale.US).startsWith("x-oss-")) {
                ossHeaders.put(name.toLowerCase(Locale.US), request.getHeader(name).trim());
            }
        }
        for (Map.Entry<String, String> h : ossHeaders.entrySet()) {
            toSign.append(h.getKey()).append(':').append(h.getValue()).append('\n');
        }
        toSign.append('/').append(bucket).append('/').append(key);
        String separator = "?";
        for (String name : new TreeSet<>(url.queryParameterNames())) {
            if (name.equals("prefix") || name.equals("delimiter") || name.equals("marker")
                    || name.equals("max-keys") || name.equals("encoding-type")) {
                continue;
            }
            String value = url.queryParameter(name);
            toSign.append(separator).append(name).append(value == null || value.isEmpty() ? "" : "=" + value);
            separator = "&";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret[0].getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
            return auth.substring(auth.lastIndexOf(':') + 1).equals(expected);
        } catch (Exception e) {
            return false;
        }
    }

    MockResponse list(String bucket, TreeMap<String, Blob> objects, HttpUrl url) {
        String prefix = value(url, "prefix");
        String delimiter = value(url, "delimiter");
        String marker = value(url, "marker");
        int max = url.queryParameter("max-keys") == null ? 100 : Integer.parseInt(url.queryParameter("max-keys"));
        StringBuilder contents = new StringBuilder();
        TreeSet<String> common = new TreeSet<>();
        int count = 0;
        String last = null;
        boolean truncated = false;
        for (Map.Entry<String, Blob> e : objects.tailMap(marker, false).entrySet()) {
            String key = e.getKey();
            if (!key.startsWith(prefix)) continue;
            int cut = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            if (cut >= 0 && common.contains(key.substring(0, cut + delimiter.length()))) continue;
            if (count == max) {
                truncated = true;
                break;
            }
            count++;
            last = key;
            if (cut >= 0) {
                common.add(key.substring(0, cut + delimiter.length()));
                continue;
            }
            Blob blob = e.getValue();
            // Keys are written as stored whatever encoding-type says, unlike OSS, which
            // URL-encodes them in the listing when encoding-type=url.
            contents.append("<Contents><Key>").append(xml(key)).append("</Key><LastModified>").append(iso(blob.modified))
                    .append("</LastModified><ETag>\"").append(md5(blob.data.toByteArray())).append("\"</ETag><Type>")
                    .append(blob.appendable ? "Appendable" : "Normal").append("</Type><Size>").append(blob.data.size())
                    .append("</Size><StorageClass>Standard</StorageClass><Owner><ID>0</ID><DisplayName>0</DisplayName></Owner></Contents>");
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult><Name>")
                .append(xml(bucket)).append("</Name><Prefix>").append(xml(prefix)).append("</Prefix><Marker>").append(xml(marker))
                .append("</Marker><MaxKeys>").append(max).append("</MaxKeys><Delimiter>").append(xml(delimiter))
                .append("</Delimiter><IsTruncated>").append(truncated).append("</IsTruncated>");
        if (truncated) xml.append("<NextMarker>").append(xml(last)).append("</NextMarker>");
        xml.append(contents);
        for (String p : common) xml.append("<CommonPrefixes><Prefix>").append(xml(p)).append("</Prefix></CommonPrefixes>");
        xml.append("</ListBucketResult>");
        return new MockResponse().setHeader("Content-Type", "application/xml").setHeader("x-oss-request-id", hex(12)).setBody(xml.toString());
    }

    MockResponse headers(MockResponse response, Blob blob) {
        byte[] data = blob.data.toByteArray();
        return response.setHeader("ETag", "\"" + md5(data) + "\"")
                .setHeader("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(data)))
                .setHeader("x-oss-object-type", blob.appendable ? "Appendable" : "Normal")
                .setHeader("x-oss-request-id", hex(12))
                .setHeader("Content-Type", "application/octet-stream")
                .setHeader("Last-Modified", http(blob.modified));
    }

    MockResponse error(int status, String code, String message, String method) {
        MockResponse response = new MockResponse().setResponseCode(status).setHeader("x-oss-request-id", hex(12));
        if (method.equals("HEAD")) {
            return response;
        }
        return response.setHeader("Content-Type", "application/xml").setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>"
                + code + "</Code><Message>" + message + "</Message><RequestId>" + hex(12) + "</RequestId><HostId>oss</HostId></Error>");
    }

    /** CRC-64/ECMA-182 as OSS reports it (reflected, all bits set at start and end). */
    static long crc64(byte[] data) {
        long crc = ~0L;
        for (byte b : data) {
            crc ^= b & 0xff;
            for (int k = 0; k < 8; k++) {
                crc = (crc >>> 1) ^ (0xC96C5795D7870F42L & -(crc & 1));
            }
        }
        return ~crc;
    }

    static String md5(byte[] data) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) s.append(String.format("%02X", b & 0xff));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String header(RecordedRequest request, String name) {
        String value = request.getHeader(name);
        return value == null ? "" : value;
    }

    static String value(HttpUrl url, String name) {
        String value = url.queryParameter(name);
        return value == null ? "" : value;
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static String http(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    String hex(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }
}

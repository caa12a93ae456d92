/*
 * Stand-in for the object store (OSS) server and the HTTP side of the SMS-code service. Objects
 * are kept in memory per bucket; PUT stores one, GET and HEAD serve it with the headers the OSS
 * SDK reads (ETag, Content-MD5, Last-Modified, Content-Length, Content-Type), requests are taken
 * path-style (/bucket/key). GET /sms/code?country=&phone= asks the SMS service for a code.
 * A plain HTTP/1.1 server on a socket: the SDK needs the header names exactly as written.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves objects from an in-memory map and SMS codes over raw HTTP/1.1. start() accepts
 * connections on a daemon thread and gives each connection its own daemon thread. That thread
 * reads requests one after another. For each request, object() or smsCode() builds a Response,
 * which write() sends back.
 */
public class HttpStub {
    /** A stored object. */
    private static class StoredObject {
        final byte[] data;
        final String contentType;
        final byte[] md5;
        final long modified = System.currentTimeMillis();

        StoredObject(byte[] data, String contentType) throws Exception {
            this.data = data;
            this.contentType = contentType == null ? "application/octet-stream" : contentType;
            md5 = MessageDigest.getInstance("MD5").digest(data);
        }
    }

    /** A response: status, headers in the case written, body. */
    private static class Response {
        int status = 200;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
    }

    private final ServerSocket serverSocket;
    private final java.util.Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final SmsService sms;
    /** Objects by "bucket/key". */
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();

    public HttpStub(String host, int port, SmsService sms) throws IOException {
        this.sms = sms;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getByName(host), port));
    }

    public void start() {
        Thread thread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    open.add(socket);
                    Thread connection = new Thread(() -> serve(socket), "HttpStub-connection");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "HttpStub");
        thread.setDaemon(true);
        thread.start();
    }

    /** Closes the server and the connections it holds open. */
    public void stop() {
        try {
            serverSocket.close();
            for (Socket socket : open) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** Stores an object, as a PUT would. */
    public void putObject(String bucket, String key, byte[] data, String contentType) throws Exception {
        objects.put(bucket + "/" + key, new StoredObject(data, contentType));
    }

    /** The object's bytes, or null. */
    public byte[] getObject(String bucket, String key) {
        StoredObject object = objects.get(bucket + "/" + key);
        return object == null ? null : object.data;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                String requestLine = readLine(in);
                if (requestLine == null || requestLine.isEmpty()) {
                    return;
                }
                String[] parts = requestLine.split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                    }
                }
                byte[] body = readBody(in, headers);
                String method = parts[0];
                String target = parts.length > 1 ? parts[1] : "/";
                Response response = target.startsWith("/sms/code") ? smsCode(target) : object(method, target, headers, body);
                write(out, method, response);
                if ("close".equalsIgnoreCase(headers.get("connection"))) {
                    return;
                }
            }
        } catch (IOException ignored) {
        } finally {
            open.remove(socket);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            if (b == '\n') {
                return line.toString("UTF-8").replaceAll("\r$", "");
            }
            line.write(b);
        }
        return line.size() == 0 ? null : line.toString("UTF-8");
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; ) {
                body.write(readFully(in, size));
                readLine(in);
            }
            readLine(in);
        } else if (headers.containsKey("content-length")) {
            body.write(readFully(in, Integer.parseInt(headers.get("content-length"))));
        }
        return body.toByteArray();
    }

    private static byte[] readFully(InputStream in, int size) throws IOException {
        byte[] data = new byte[size];
        for (int read = 0, n; read < size; read += n) {
            n = in.read(data, read, size - read);
            if (n < 0) {
                throw new IOException("body cut short");
            }
        }
        return data;
    }

    private static void write(OutputStream out, String method, Response response) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + " " + reason(response.status) + "\r\n");
        response.headers.put("Date", httpDate(System.currentTimeMillis()));
        if (!response.headers.containsKey("Content-Length")) {
            response.headers.put("Content-Length", String.valueOf(response.body.length));
        }
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (!method.equals("HEAD")) {
            out.write(response.body);
        }
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 400:
                return "Bad Request";
            case 404:
                return "Not Found";
            case 405:
                return "Method Not Allowed";
            default:
                return "Error";
        }
    }

    private static String httpDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    private Response object(String method, String target, Map<String, String> headers, byte[] body) {
        Response response = new Response();
        response.headers.put("x-oss-request-id", Long.toHexString(System.nanoTime()));
        try {
            // The query string is dropped, so subresource requests such as ?acl or multipart
            // ?uploads are handled as plain object PUT or GET here. OSS treats them as separate
            // operations.
            String rawPath = target.split("\\?")[0];
            String path = URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8").substring(1);
            if (path.indexOf('/') <= 0) {
                return error(response, 400, "InvalidObjectName", "A path of the form /bucket/key is needed");
            } else if (method.equals("PUT")) {
                // A Content-MD5 request header is not compared with the body, unlike OSS, which
                // refuses an upload whose digest does not match.
                StoredObject object = new StoredObject(body, headers.get("content-type"));
                objects.put(path, object);
                response.headers.put("ETag", etag(object));
            } else if (method.equals("GET") || method.equals("HEAD")) {
                StoredObject object = objects.get(path);
                if (object == null) {
                    return error(response, 404, "NoSuchKey", "The specified key does not exist.");
                }
                response.headers.put("Content-Type", object.contentType);
                response.headers.put("ETag", etag(object));
                response.headers.put("Content-MD5", Base64.getEncoder().encodeToString(object.md5));
                response.headers.put("Last-Modified", httpDate(object.modified));
                response.headers.put("Content-Length", String.valueOf(object.data.length));
                response.body = object.data;
            } else {
                // DELETE and other methods get 405 here, unlike OSS, which deletes an object on
                // DELETE and answers 204.
                return error(response, 405, "MethodNotAllowed", "The specified method is not allowed.");
            }
        } catch (Exception e) {
            return error(response, 400, "InvalidArgument", String.valueOf(e));
        }
        return response;
    }

    private static String etag(StoredObject object) {
        StringBuilder sb = new StringBuilder("\"");
        for (byte b : object.md5) {
            sb.append(String.format("%02X", b));
        }
        return sb.append('"').toString();
    }

    private static Response error(Response response, int status, String code, String message) {
        response.status = status;
        response.headers.put("Content-Type", "application/xml");
        response.body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>" + Long.toHexString(System.nanoTime())
                + "</RequestId><HostId>localhost</HostId></Error>").getBytes(StandardCharsets.UTF_8);
        return response;
    }

    private Response smsCode(String target) throws IOException {
        Map<String, String> query = new HashMap<>();
        int q = target.indexOf('?');
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        Response response = new Response();
        String body;
        try {
            String code = sms.send(query.get("country"), query.get("phone"));
            body = "{\"text\":\"【验证码】" + code + "，用于登录，请勿告诉他人。\"}";
        } catch (SmsService.Refused e) {
            response.status = 400;
            body = "{\"status\":" + e.status + ",\"detail\":\"" + e.getMessage() + "\"}";
        }
        response.headers.put("Content-Type", "application/json; charset=utf-8");
        response.body = body.getBytes(StandardCharsets.UTF_8);
        return response;
    }
}

/*
 * Stand-in for the Drive server, which can't be reached here: a small HTTP server on this machine
 * that answers the Drive v2 calls the app makes, keeping each file's content (<id>.bin) and
 * metadata (<id>.json) in the folder it is given. It answers: files.list with the query forms
 * DriveActivity writes (mimeType, trashed, title =, title contains, 'id' in parents), files.get,
 * files.insert of metadata, insert and update with content (multipart or resumable upload), and
 * downloads through each file's downloadUrl. A request without a bearer token is refused.
 *
 *   java -cp target/classes:<the app's dependencies> drive.server.DriveServer FOLDER PORT
 */
package drive.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveServer
{
    private static final Pattern CLAUSE = Pattern.compile(
        "\\s*(?:(mimeType|title)\\s*=\\s*(['\"])(.*?)\\2|trashed\\s*=\\s*(true|false)|title\\s+contains\\s+(['\"])(.*?)\\5|(['\"])(.*?)\\7\\s+in\\s+parents)\\s*");

    private final File folder;
    private final HttpServer server;
    private final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());
    /** Resumable uploads under way: their metadata, the id of the file they update, and the bytes so far. */
    private final Map<String, Object[]> uploads = new HashMap<String, Object[]>();

    public DriveServer(File folder, int port) throws IOException
    {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root URL to hand the Drive client. */
    public String rootUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        DriveServer s = new DriveServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Drive server stand-in at " + s.rootUrl() + ", files in " + args[0]);
    }

    private void handle(HttpExchange x) throws IOException
    {
        try
        {
            String path = x.getRequestURI().getPath();
            Map<String, String> query = query(x.getRequestURI().getRawQuery());
            String method = x.getRequestMethod();
            String auth = x.getRequestHeaders().getFirst("Authorization");
            // Downloads are answered before the bearer check, so they need no token; Drive
            // requires authorization on a file's downloadUrl.
            if (path.startsWith("/download/"))
            {
                File content = new File(folder, path.substring(10) + ".bin");
                if (!content.isFile())
                {
                    send(x, 404, error(404, "not found"));
                    return;
                }
                byte[] body = Files.readAllBytes(content.toPath());
                x.getResponseHeaders().set("Content-Type", "application/octet-stream");
                x.sendResponseHeaders(200, body.length);
                x.getResponseBody().write(body);
                x.close();
                return;
            }
            // Any value starting with "Bearer " passes; the token itself is never checked, whereas
            // Drive validates it and refuses a bad one.
            if (auth == null || !auth.startsWith("Bearer "))
            {
                send(x, 401, error(401, "Login Required"));
                return;
            }
            boolean gzip = "gzip".equals(x.getRequestHeaders().getFirst("Content-Encoding"));
            byte[] body = read(gzip ? new java.util.zip.GZIPInputStream(x.getRequestBody()) : x.getRequestBody());
            if (path.equals("/drive/v2/files") && method.equals("GET"))
            {
                send(x, 200, list(query.get("q")));
            }
            else if (path.equals("/drive/v2/files") && method.equals("POST"))
            {
                send(x, 200, store(null, parse(body), null));
            }
            else if (path.startsWith("/drive/v2/files/") && method.equals("GET"))
            {
                JsonObject file = load(path.substring(16));
                send(x, file == null ? 404 : 200, file == null ? error(404, "File not found") : file);
            }
            else if (path.startsWith("/upload/drive/v2/files"))
            {
                String id = path.length() > 23 ? path.substring(23) : null;
                upload(x, id, query, body);
            }
            else
            {
                // Calls not handled above, such as PUT, PATCH or DELETE on a file, get 404 here,
                // though Drive carries them out.
                send(x, 404, error(404, "no such call"));
            }
        }
        catch (RuntimeException e)
        {
            send(x, 400, error(400, String.valueOf(e.getMessage())));
        }
    }

    private void upload(HttpExchange x, String id, Map<String, String> query, byte[] body) throws IOException
    {
        String type = query.get("uploadType");
        if ("multipart".equals(type))
        {
            String contentType = x.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String[] parts = text.split(Pattern.quote(boundary));
            JsonObject meta = new JsonObject();
            byte[] content = new byte[0];
            for (String part : parts)
            {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0)
                {
                    continue;
                }
                String headers = part.substring(0, split).toLowerCase();
                String data = part.substring(split + 4);
                if (data.endsWith("\r\n"))
                {
                    data = data.substring(0, data.length() - 2);
                }
                if (headers.contains("application/json"))
                {
                    meta = parse(data.getBytes(StandardCharsets.ISO_8859_1));
                }
                else
                {
                    content = data.getBytes(StandardCharsets.ISO_8859_1);
                }
            }
            send(x, 200, store(id, meta, content));
        }
        else if ("resumable".equals(type) && query.get("upload_id") == null)
        {
            String uploadId = Long.toHexString(nextId.incrementAndGet());
            synchronized (uploads)
            {
                uploads.put(uploadId, new Object[] { body.length > 0 ? parse(body) : new JsonObject(), id, new ByteArrayOutputStream() });
            }
            x.getResponseHeaders().set("Location", rootUrl() + "upload/drive/v2/files" + (id == null ? "" : "/" + id)
                + "?uploadType=resumable&upload_id=" + uploadId);
            send(x, 200, new JsonObject());
        }
        else if ("resumable".equals(type))
        {
            Object[] pending;
            synchronized (uploads)
            {
                pending = uploads.get(query.get("upload_id"));
            }
            if (pending == null)
            {
                send(x, 404, error(404, "no such upload"));
                return;
            }
            ByteArrayOutputStream received = (ByteArrayOutputStream)pending[2];
            received.write(body);
            String range = x.getRequestHeaders().getFirst("Content-Range");
            String total = range == null ? "*" : range.substring(range.indexOf('/') + 1);
            if (!total.equals("*") && received.size() < Long.parseLong(total))
            {
                x.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
                x.sendResponseHeaders(308, -1);
                x.close();
                return;
            }
            synchronized (uploads)
            {
                uploads.remove(query.get("upload_id"));
            }
            send(x, 200, store((String)pending[1], (JsonObject)pending[0], received.toByteArray()));
        }
        else
        {
            // uploadType=media, which Drive takes for a content-only upload, is refused here with
            // 400.
            send(x, 400, error(400, "unknown uploadType"));
        }
    }

    /** Creates a file (id null) or updates one; content null keeps the content it has. */
    private synchronized JsonObject store(String id, JsonObject meta, byte[] content) throws IOException
    {
        JsonObject file = id == null ? new JsonObject() : load(id);
        if (file == null)
        {
            throw new RuntimeException("File not found: " + id);
        }
        if (id == null)
        {
            id = Long.toHexString(nextId.incrementAndGet());
            file.addProperty("kind", "drive#file");
            file.addProperty("id", id);
            JsonObject labels = new JsonObject();
            labels.addProperty("trashed", false);
            file.add("labels", labels);
            JsonArray parents = new JsonArray();
            JsonObject root = new JsonObject();
            root.addProperty("id", "root");
            parents.add(root);
            file.add("parents", parents);
        }
        // Only title, mimeType and parents are taken from the metadata; Drive keeps other fields
        // sent, such as description.
        for (String key : new String[] { "title", "mimeType", "parents" })
        {
            if (meta.has(key))
            {
                file.add(key, meta.get(key));
            }
        }
        if (content != null)
        {
            Files.write(new File(folder, id + ".bin").toPath(), content);
            file.addProperty("fileSize", String.valueOf(content.length));
            file.addProperty("downloadUrl", rootUrl() + "download/" + id);
        }
        Files.write(new File(folder, id + ".json").toPath(), file.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private JsonObject load(String id) throws IOException
    {
        File meta = new File(folder, id + ".json");
        return meta.isFile() ? parse(Files.readAllBytes(meta.toPath())) : null;
    }

    private synchronized JsonObject list(String q) throws IOException
    {
        JsonArray items = new JsonArray();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
        // Every matching file comes back in one response: maxResults is ignored and no
        // nextPageToken is given, unlike Drive, which pages results.
        for (File f : files == null ? new File[0] : files)
        {
            JsonObject file = parse(Files.readAllBytes(f.toPath()));
            if (q == null || matches(file, q))
            {
                items.add(file);
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        result.add("items", items);
        return result;
    }

    private static boolean matches(JsonObject file, String q)
    {
        // Only clauses joined by "and" are understood; "or", "not" and other operators that Drive
        // accepts fail to match, and the request gets 400.
        for (String clause : q.split("(?i)\\s+and\\s+"))
        {
            Matcher m = CLAUSE.matcher(clause);
            if (!m.matches())
            {
                throw new RuntimeException("Invalid query: " + clause);
            }
            String title = file.get("title").getAsString();
            if (m.group(1) != null && !m.group(3).equals(file.get(m.group(1)).getAsString()))
            {
                return false;
            }
            if (m.group(4) != null && file.getAsJsonObject("labels").get("trashed").getAsBoolean() != Boolean.parseBoolean(m.group(4)))
            {
                return false;
            }
            if (m.group(6) != null && !title.contains(m.group(6)))
            {
                return false;
            }
            if (m.group(8) != null)
            {
                boolean found = false;
                for (int i = 0; i < file.getAsJsonArray("parents").size(); i++)
                {
                    found |= file.getAsJsonArray("parents").get(i).getAsJsonObject().get("id").getAsString().equals(m.group(8));
                }
                if (!found)
                {
                    return false;
                }
            }
        }
        return true;
    }

    private static JsonObject parse(byte[] json)
    {
        return JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject error(int code, String message)
    {
        // The error body carries only code and message; Drive's also lists the errors in an errors
        // array.
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject wrapper = new JsonObject();
        wrapper.add("error", error);
        return wrapper;
    }

    private static Map<String, String> query(String raw)
    {
        Map<String, String> result = new HashMap<String, String>();
        if (raw != null)
        {
            for (String pair : raw.split("&"))
            {
                int eq = pair.indexOf('=');
                try
                {
                    result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                catch (java.io.UnsupportedEncodingException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }
        return result;
    }

    private static byte[] read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange x, int code, JsonObject json) throws IOException
    {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        x.sendResponseHeaders(code, body.length);
        OutputStream out = x.getResponseBody();
        out.write(body);
        x.close();
    }
}

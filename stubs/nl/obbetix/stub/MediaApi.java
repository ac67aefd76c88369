/*
 * Part of the API server stand-in (see ApiServer): the files of the media units. Under /media/ it
 * serves the documents of the documents unit (stubs/data/units/documents.json) as files made from
 * their entries (a PDF or a text with the document's name and description), a viewer page of each
 * document (its "embed" URL), the videos of the videos unit (a minimal MP4 movie), and the web
 * pages of stubs/data/media (the webview unit's page). A file no unit lists is a 404.
 */
package nl.obbetix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MediaApi {

    /** For tests: the documents' files are not found (404), as when a download fails. */
    public static volatile boolean documentsMissing;

    static void register(final ApiServer server) {
        server.raw("/media/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                try {
                    if (path.startsWith("/media/pages/")) {
                        String name = path.substring("/media/pages/".length());
                        if (name.endsWith(".html") && !name.contains("/") && server.hasData("media/" + name)) {
                            ApiServer.send(exchange, 200, "text/html; charset=utf-8",
                                    server.readData("media/" + name).getBytes(StandardCharsets.UTF_8));
                            return;
                        }
                    } else if (path.startsWith("/media/documents/") && !documentsMissing) {
                        JSONObject doc = find(server, "documents", "source", ApiServer.HOST + path);
                        if (doc != null) {
                            byte[] file = doc.getString("mime").equals("application/pdf")
                                    ? pdf(doc.getString("name"), doc.getString("description"))
                                    : (doc.getString("name") + "\n\n" + doc.getString("description") + "\n").getBytes(StandardCharsets.UTF_8);
                            ApiServer.send(exchange, 200, doc.getString("mime"), file);
                            return;
                        }
                    } else if (path.startsWith("/media/embed/")) {
                        JSONObject doc = find(server, "documents", "uid", path.substring("/media/embed/".length()));
                        if (doc != null) {
                            ApiServer.send(exchange, 200, "text/html; charset=utf-8", viewer(doc).getBytes(StandardCharsets.UTF_8));
                            return;
                        }
                    } else if (path.startsWith("/media/videos/")) {
                        JSONObject video = find(server, "videos", "source", ApiServer.HOST + path);
                        if (video != null) {
                            ApiServer.send(exchange, 200, "video/mp4", mp4(10000));
                            return;
                        }
                    }
                    ApiServer.send(exchange, 404, "text/plain", ("no such file: " + path).getBytes(StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
    }

    /** The entry of the unit (documents or videos), at the root or in a folder, whose key has this value. */
    static JSONObject find(ApiServer server, String type, String key, String value) throws IOException, JSONException {
        JSONObject content = server.readJson("units/" + type + ".json").getJSONObject("content");
        List<JSONArray> lists = new ArrayList<JSONArray>();
        lists.add(content.optJSONArray(type));
        JSONArray folders = content.optJSONArray("folders");
        for (int i = 0; folders != null && i < folders.length(); i++) {
            lists.add(folders.getJSONObject(i).optJSONArray(type));
        }
        for (JSONArray list : lists) {
            for (int i = 0; list != null && i < list.length(); i++) {
                if (value.equals(list.getJSONObject(i).optString(key))) {
                    return list.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /** The viewer page of a document: its name, description and the file itself. */
    static String viewer(JSONObject doc) throws JSONException {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + doc.getString("name") + "</title></head><body>"
                + "<h1>" + doc.getString("name") + "</h1><p>" + doc.getString("description") + "</p>"
                + "<embed src=\"" + doc.getString("source") + "\" type=\"" + doc.getString("mime") + "\" width=\"100%\" height=\"600\">"
                + "</body></html>";
    }

    /** A one-page PDF with a title and a line of text. */
    static byte[] pdf(String title, String text) throws IOException {
        String stream = "BT /F1 18 Tf 50 780 Td (" + escape(title) + ") Tj ET\nBT /F1 12 Tf 50 750 Td (" + escape(text) + ") Tj ET\n";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "endstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    /** An MP4 file of the given length in ms that holds a movie header and no tracks. */
    static byte[] mp4(int durationMs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(20);
        out.writeBytes("ftypisom");
        out.writeInt(0);
        out.writeBytes("isom");
        out.writeInt(8 + 108);
        out.writeBytes("moov");
        out.writeInt(108);
        out.writeBytes("mvhd");
        out.writeInt(0);            // version, flags
        out.writeInt(0);            // creation time
        out.writeInt(0);            // modification time
        out.writeInt(1000);         // time scale: ms
        out.writeInt(durationMs);
        out.writeInt(0x00010000);   // rate 1.0
        out.writeShort(0x0100);     // volume 1.0
        out.write(new byte[10]);
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int m : matrix) {
            out.writeInt(m);
        }
        out.write(new byte[24]);
        out.writeInt(1);            // next track id
        out.close();
        return bytes.toByteArray();
    }
}

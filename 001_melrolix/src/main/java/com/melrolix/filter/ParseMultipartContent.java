/*
 * Reads a multipart body line by line with a small state machine and rebuilds it, filtering text
 * fields with the given TextValidTool. NONE waits for a boundary, and DATAHEADER reads a part's
 * Content-Disposition line. FILEDATA copies a file part through to the next boundary. FIELDDATA
 * filters each value line into the rebuilt body and gathers the raw text, which is decoded,
 * filtered again and added to the caller's map at the next boundary. parse returns the rebuilt
 * bytes as a MultiInputStream.
 */
package com.melrolix.filter;

import com.melrolix.filter.security.TextValidTool;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * 该类处理multipart/form-data格式的提交 将form-data中的内容过滤
 */
public class ParseMultipartContent {
    public static final String MULTIPART = "multipart/";
    private static String[] master;

    private static Pattern masterPattern = null;

    private TextValidTool tool;
    /**
     * Set once any field line matches and never cleared, so it covers everything this instance has
     * parsed.
     */
    private boolean hasEspecialChar = false;

    // State constants
    final int NONE = 0;
    final int DATAHEADER = 1;
    final int FILEDATA = 2;
    final int FIELDDATA = 3;

    public ParseMultipartContent(TextValidTool tool) {
        this.tool = tool;
    }

    /**
     * For multipart/form-data; boundary="abc"; charset=x this yields "--abc". The text after
     * boundary= is cut at the first ';', trimmed and stripped of quotes, and then "--" is
     * prefixed.
     */
    private String getBoundary(String contentType) {
        String boundary = "";
        int pos = contentType.indexOf("boundary=");
        if (pos != -1) {
            pos += "boundary=".length();
            boundary = new StringBuilder("--").append(contentType.substring(pos).split(";")[0].trim().replace("\"", "")).toString();
        }
        return boundary;
    }

    /**
     * The closing delimiter, e.g. "--abc--".
     */
    private String getLastboundary(String boundary) {
        return new StringBuilder(boundary).append("--").toString();
    }

    private String getCode(HttpServletRequest request) {
        String encode = (String)Utils.getValue(request.getCharacterEncoding(), "GBK");
        return encode;
    }

    public ServletInputStream parse(HttpServletRequest request, Map paramMap) throws IOException {
        String contentType = request.getContentType();
        String fieldname = "";
        StringBuffer fieldvalue = new StringBuffer();
        String s;
        String boundary = getBoundary(contentType);
        String lastboundary = getLastboundary(boundary);
        int state = NONE;
        // ISO-8859-1 maps each byte to one char, so the final getBytes("ISO-8859-1") restores the
        // original bytes of everything copied unchanged.
        InputStreamReader reqbuf = new InputStreamReader(request.getInputStream(),
                                                         "ISO-8859-1");
        StringBuffer sb = new StringBuffer();
        while ((s = readLine(reqbuf)) != null) {
            if (s.equals(lastboundary)) {
                // closing boundary without a trailing line break
                sb.append(s);
            }
            switch (state) {
            case NONE:
            {
                sb.append(s);
                if (s.startsWith(boundary))
                    state = DATAHEADER;
                break;
            }

            case DATAHEADER:
                // filename= is checked first because it also contains name=. For a line ending in
                // name="user", pos lands on the n. Moving 6 places skips name=", and the substring
                // up to the next quote is user.
                int pos = s.indexOf("filename=");
                if (pos == -1) {
                    pos = s.indexOf("name=");
                    pos += "name=".length() + 1;
                    fieldname = s.substring(pos, s.indexOf("\"", pos));
                    state = FIELDDATA;
                } else {
                    state = FILEDATA;
                }
                sb.append(s);
                break;

            case FILEDATA:
                // file content is copied through unfiltered up to the next boundary
                sb.append(s);
                state = NONE;
                while (!s.startsWith(boundary) && !s.startsWith(lastboundary)) {
                    s = readLine(reqbuf);
                    if (s == null) {
                        break;
                    }
                    sb.append(s);
                    // The closing boundary also starts with boundary, so it too leads to
                    // DATAHEADER, and the loop then ends when readLine returns null.
                    if (s.startsWith(boundary)) {
                        state = DATAHEADER;

                        break;
                    }
                }
                break;
            case FIELDDATA:
                // The first line here, normally the blank line after the header, is copied
                // unchanged and is not counted as value.
                sb.append(s);
                fieldvalue.setLength(0);
                state = NONE;
                while (!s.startsWith(boundary) && !s.startsWith(lastboundary)) {
                    s = readLine(reqbuf);
                    // If input ends before another boundary, the gathered value is never added to
                    // the map.
                    if (s == null) {
                        break;
                    }
                    if (s.startsWith(boundary)) {
                        sb.append(s);
                        // putParaValue gets the raw lines, not the filtered body text.
                        putParaValue(paramMap, fieldname, fieldvalue, this.getCode(request));
                        state = DATAHEADER;
                        break;
                    }
                    if (tool.hasEspecialChar(s)) {
                        hasEspecialChar = true;
                    }
                    // the line break stays out of the filter, so the body keeps its lines
                    String text = s.replaceFirst("\r?\n$", "");
                    // The line text is filtered as ISO-8859-1 for the rebuilt body, while
                    // fieldvalue keeps the raw line for the map.
                    sb.append(tool.filterValue(text, "ISO-8859-1")).append(s.substring(text.length()));
                    fieldvalue.append(s);
                }
                break;
            default:
                break;
            }

        }
        return new MultiInputStream(sb.toString().getBytes("ISO-8859-1"));
    }

    /**
     * Strips one trailing "\n" and then one "\r", the break that belongs to the boundary, so
     * "abc\r\n" is stored as abc. The bytes are then decoded in the request encoding; if that
     * encoding is unsupported, the undecoded text is filtered instead. An empty value is stored as
     * null.
     */
    protected void putParaValue(Map parasMap, String key, StringBuffer fieldvalue, String code) {
        int length = fieldvalue.length();
        if (length > 0 && fieldvalue.charAt(length - 1) == '\n') {
            fieldvalue.deleteCharAt(length - 1);
        }
        length = fieldvalue.length();
        if (length > 0 && fieldvalue.charAt(length - 1) == '\r') {
            fieldvalue.deleteCharAt(length - 1);
        }

        List list = (List)parasMap.get(key);
        if (list == null) {
            list = new ArrayList();
            parasMap.put(key, list);
        }
        if (fieldvalue.length() > 0) {
            try {
                String value = new String(fieldvalue.toString().getBytes("ISO-8859-1"),
                                          code);
                list.add(tool.filterValue(value, code));
            } catch (UnsupportedEncodingException e) {
                list.add(tool.filterValue(fieldvalue.toString(), code));
            }
        } else {
            list.add(null);
        }
    }

    /**
     * Returns each line with its '\n' kept, a final unterminated line as it is, and null only at
     * end of input.
     */
    public String readLine(Reader reader) throws IOException {
        StringBuffer sb = new StringBuffer();
        int ch = 0;
        while (true) {
            ch = reader.read();
            if (ch == -1) {
                if (sb.length() == 0) {
                    return null;
                }
                return sb.toString();
            }
            sb.append((char)ch);
            if (ch == '\n') {
                return sb.toString();
            }
        }
    }

    /**
     * The prefix check ignores case, so any multipart/ subtype counts; a missing content type
     * gives false.
     */
    public static boolean isMultipartContent(HttpServletRequest request) {
        String contentType = request.getContentType();
        if (contentType == null) {
            return false;
        }
        if (contentType.toLowerCase().startsWith(MULTIPART)) {
            return true;
        }

        return false;
    }

    public boolean isHasEspecialChar() {
        return hasEspecialChar;
    }
}

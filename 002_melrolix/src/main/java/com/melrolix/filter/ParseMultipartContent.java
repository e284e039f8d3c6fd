/*
 * Rewrites a multipart/form-data request body so that each plain field's value passes through a
 * TextValidTool filter, while file parts are copied unchanged. parse reads the body with readLine
 * and walks a small state machine over boundary, header and data lines. Along the way it records
 * each field's decoded, filtered values in a caller-supplied map through putParaValue, and it
 * returns the rebuilt body as a new stream.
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

public class ParseMultipartContent {
    
    public static final String MULTIPART = "multipart/";

    private static String master[];
    
    private TextValidTool tool;
    
    public ParseMultipartContent(TextValidTool tool){
        this.tool = tool;
    }
    
    private String getBoundary(String contentType){
        String boundary = "";
        int pos = contentType.indexOf("boundary=");
        if (pos != -1) {
            pos += "boundary=".length();
            // Delimiter lines are the boundary with "--" in front, e.g. boundary=abc gives "--abc"
            // and a closing line "--abc--". The value after "boundary=" is taken up to the next ";",
            // without quotes. Without it, "" is returned.
            boundary = "--" + contentType.substring(pos).split(";")[0].trim().replace("\"", "");
        }
        return boundary;
    }

    private String getLastboundary(String boundary){
    	return boundary + "--";
    }
    
    private String getCode(HttpServletRequest request){
    	String encode = (String)Utils.getValue(request.getCharacterEncoding(), "GBK");
    	return encode;
    }
    
    
    private static Pattern masterPattern = null;

    /**
     * These are the states of the parse loop: NONE waits for a boundary, DATAHEADER reads a part's
     * first header line, FILEDATA copies a file part and FIELDDATA collects a field value.
     */
    final int NONE = 0;
    final int DATAHEADER = 1;
    final int FILEDATA = 2;
    final int FIELDDATA = 3;

    // Rebuilds the multipart body with filtered field values and collects those values into paramMap
    public ServletInputStream parse(HttpServletRequest request, Map paramMap) throws IOException {

        String contentType = request.getContentType();
        String fieldname = "";
        StringBuffer fieldvalue = new StringBuffer();

        String boundary = getBoundary(contentType);
        String lastboundary = getLastboundary(boundary);

        int state = NONE;

        // ISO-8859-1 maps every byte to exactly one char, so the lines read here turn back into
        // the same bytes at the final getBytes call, whatever the body's real charset.
        InputStreamReader reqbuf = new InputStreamReader(request.getInputStream(),"ISO-8859-1");

        StringBuffer sb = new StringBuffer(); 

        String s;

        while (true) {
            s = this.readLine(reqbuf);
            if (s == null) {
                break;
            }

            if(s.equals(lastboundary)){
            	sb.append(s);
            }
            switch (state) {
            case NONE:
                sb.append(s);
                if (s.startsWith(boundary)){
                    state = DATAHEADER;
                }
                break;
            case DATAHEADER:
                // filename= is tested first because it also contains name=. For a line like
                // form-data; name="pdesc", the index of name= plus 6 skips the opening quote, and
                // the substring up to the next quote gives pdesc.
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
                sb.append(s);
                state = NONE;
                // File content is copied as read, and reaching the next boundary sets DATAHEADER
                // so that the following part's header gets parsed.
                while (true) {
                    if (s.startsWith(boundary)||s.startsWith(lastboundary)) {
                        break;
                    }
                    s = this.readLine(reqbuf);
                    if (s == null) {
                        break;
                    }
                    sb.append(s);
                    if (s.startsWith(boundary)) state = DATAHEADER;
                }

                break;
            case FIELDDATA:
                sb.append(s);
                fieldvalue.setLength(0);
                state = NONE;
                // Value lines are kept raw in fieldvalue for the map, while their filtered form
                // goes into the rebuilt body; the boundary line that ends the value triggers
                // putParaValue.
                while (true) {
                    if (s.startsWith(boundary)||s.startsWith(lastboundary)) {
                        break;
                    }
                    s = this.readLine(reqbuf);
                    if (s == null) {
                        break;
                    }
                 
                    sb.append(tool.filterValue(s,"ISO-8859-1"));
                    if (s.startsWith(boundary)) {
                        putParaValue(paramMap, fieldname, fieldvalue,getCode(request));
                        state = DATAHEADER;
                        break;
                    }
                    fieldvalue.append(s);
                }
                break;
            }
        }

        // Encoding back with ISO-8859-1 restores the original bytes for every line that was
        // appended unchanged.
        return new MultiInputStream(sb.toString().getBytes("ISO-8859-1"));
    }

    /**
     * Strips one trailing \n and then one \r, so a value "abc\r\n" is stored as "abc". Each key
     * maps to a list, so repeated field names add values in order, and an empty value adds null.
     */
    protected void putParaValue(Map parasMap, String key, StringBuffer fieldvalue,String code) {
        int length = fieldvalue.length();
        if ( length>0 && fieldvalue.charAt(length-1) == '\n') {
            fieldvalue.deleteCharAt(length-1);
        }
        
        length = fieldvalue.length();
        if ( length>0 && fieldvalue.charAt(length-1) == '\r') {
            fieldvalue.deleteCharAt(length-1);
        }
        
        List list = (List)parasMap.get(key);
        if(list == null){
        	list = new ArrayList();
        	parasMap.put(key, list);
        }
        if (fieldvalue.length() > 0) {
        	try{
        		// Chars read as ISO-8859-1 are turned back into their bytes and decoded with the
        		// request charset, so a two-byte UTF-8 character read as two chars becomes one
        		// character again.
        		String value = new String(fieldvalue.toString().getBytes("ISO-8859-1"),code);
                list.add(tool.filterValue(value,code));
        	}catch (UnsupportedEncodingException e){
        		list.add(tool.filterValue(fieldvalue.toString(),code));
        	}
        } else {
        	list.add(null);
        }
    }

    /**
     * Returns each line with its \n included, so appending lines rebuilds the body exactly; a last
     * line without \n is still returned, and null comes only at end of stream with nothing read.
     */
    public String readLine(Reader reader) throws IOException {
        StringBuffer sb = new StringBuffer();
        int ch = 0;
        while (true) {
        	ch = reader.read();
        	if (ch == -1) {
                if(sb.length() == 0)
                    return null;
                return sb.toString();
          	}else {
                sb.append((char) ch);
        		if(ch == '\n')
        			return sb.toString();
        	}
        }
    }

    public static boolean isMultipartContent(HttpServletRequest request) {
        String contentType = request.getContentType();
        if (contentType == null) {
            return false;
        }
        // Lower-casing first lets a type such as Multipart/Form-Data match too.
        if (contentType.toLowerCase()
                .startsWith(MULTIPART)) {
            return true;
        }
        return false;
    }
}

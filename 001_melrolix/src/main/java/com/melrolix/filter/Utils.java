/*
 * Helpers for reading a stream into bytes, replacing the first occurrence of a substring, and
 * converting half-width text to full width. toSBCKey loops: it finds a regex group, converts its
 * first occurrence with toSBC, and puts U+FFFF placeholders over text that conversion leaves
 * unchanged. It then restores those placeholders from the input at the same positions, which works
 * because toSBC maps one char to one char. The encoded variants finish by encoding the text in the
 * named charset and decoding it again.
 */
package com.melrolix.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Copies the stream into memory in 10240-byte chunks until read returns no more bytes; the
     * stream is not closed here.
     */
    public static byte[] readBytes(InputStream inputStream)
            throws IOException{
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] b = new byte[10240];
        int len = 0;
        while ((len = inputStream.read(b)) > 0) {
            output.write(b, 0, len);
        }
        return output.toByteArray();
    }
    /**
     * 将source中第一个oldSubStr替换为newSubStr
     * @param source String
     * @param oldSubStr String
     * @param newSubStr String
     * @return String
     */
    public static String replaceFirst(String source, String oldSubStr,
                                String newSubStr) {
        if (source == null || oldSubStr == null || newSubStr == null) {
            return source;
        }
        StringBuffer buf = new StringBuffer(source);
        // Only the earliest occurrence is replaced; when there is none, the original source object
        // is returned.
        int index = buf.indexOf(oldSubStr);
        if (index >= 0) {
            buf.replace(index, index + oldSubStr.length(), newSubStr);
            return buf.toString();
        } else {
            return source;
        }
    }
    
    /**
     * 半角转换为全角
     *
     * @param input String.
     * @return String
     */
    public static String toSBC(String input) {
      char[] c = input.toCharArray();
      for (int i = 0; i < c.length; i++) {
        if (c[i] == ' ') {
          c[i] = '\u3000';
        }
        else if (c[i] < '\177') {
          // Shifts chars below DEL into the full-width block, e.g. 'A' (65) + 65248 = 65313, which
          // is U+FF21.
          c[i] = (char) (c[i] + 65248);
        }
      }
      return new String(c);
    }
    
    
    /**
     * 半角转换为全角
     *
     * @param input String.
     * @return String
     * @throws UnsupportedEncodingException 
     */
    public static String toSBC(String input,String encode) throws UnsupportedEncodingException {
     String sbc  = toSBC(input);
     if(encode != null && sbc != null){				
				// The encode and decode round trip leaves only characters the charset can
				// represent.
				sbc  = new String(sbc.getBytes(encode),encode);
     }
     return sbc;
    }
   
    public static String toSBCKey(Pattern pattern,String input,String encode) throws UnsupportedEncodingException {
      StringBuffer oldStr = new StringBuffer();
      StringBuffer replaceFirstSB = new StringBuffer(input);
      while(true){
        // Each pass matches the current, partly converted text, so a converted group is found
        // again only if the pattern still matches it.
        Matcher matcher = pattern.matcher(replaceFirstSB.toString());
        if(!matcher.find()){
          break;
        }
        oldStr.delete(0, oldStr.length());
        oldStr.append(matcher.group(1));
        if (oldStr.length() == 0) {
          break;
        }
        // Group 1 lies inside the text just matched, so indexOf always finds it, possibly at an
        // earlier position than the match.
        int index = replaceFirstSB.indexOf(oldStr.toString());
        if (index >= 0) {
          // text that full width leaves as it is, such as non-ASCII words, is marked so it is not found again
          String sbc = toSBC(oldStr.toString());
          replaceFirstSB.replace(index, index + oldStr.length(), sbc.equals(oldStr.toString()) ? new String(new char[sbc.length()]).replace('\0', '\uffff') : sbc);


        }
      }
      // Positions are unchanged by conversion, so the same index in input holds the original char.
      for (int i = 0; i < replaceFirstSB.length(); i++) {
        if (replaceFirstSB.charAt(i) == '\uffff') {
          replaceFirstSB.setCharAt(i, input.charAt(i));
        }
      }
      String replaceFirst = replaceFirstSB.toString();
      if(encode != null && replaceFirst != null){		
        replaceFirst  = new String(replaceFirst.getBytes(encode),encode);
      }
      return replaceFirst;
    }

    /**
     * 
     * @param value Object
     * @param defaultValue Object
     * @return Object
     */
    public static Object getValue(Object value,Object defaultValue){
        return value != null ? value : defaultValue;
    }
    /**
     * 
     * @param list List
     * @return String[]
     */
    static public String[] toArrays(List list){
        // A null list gives null, and null elements stay null in the array.
        if(list == null){
            return null;
        }
        String[] as = new String[list.size()];
        for(int i = 0 ; i < list.size() ; i++){
            if(list.get(i) != null){
                as[i] = list.get(i).toString();
            }else{
                as[i] = null;
            }
        }
        return as;
    }
}

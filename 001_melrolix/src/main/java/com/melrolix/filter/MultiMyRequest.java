/*
 * Serves parameters for a multipart request that may also carry parameters on its URL, merging
 * both into one map. init must run before any getter. It copies the wrapped request's parameters,
 * with names passed through urlTool and values through mustTool. ParseMultipartContent then adds
 * the filtered body fields to the same lists and supplies the rebuilt body stream, and each list
 * finally becomes an array.
 */
package com.melrolix.filter;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 该类用以处理混合的提交方式
 * 比如post+URL中带有信息
 * 
 */
public class MultiMyRequest extends MyRequest {
    private static final Log log = LogFactory.getLog(MultiMyRequest.class);
    /**
     * parameter中是否有特殊字符
     */
    private boolean isHasEspecialChar;
    public MultiMyRequest(HttpServletRequest request, String[] master, String[] forbidenList,String[] headerMaster) {
        super(request, master, forbidenList,headerMaster);
        // This makes MyRequest's getters answer from parasMap and the rebuilt stream.
        isMultipart = true;
    }

    public void init() throws IOException {
        parasMap = new HashMap();

        //parse parameterMap from request uri
        Map map = this.getHttpServletRequest().getParameterMap();
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            // Two names that filter to the same text share one list.
            String name = urlTool.filterValue((String) e.getKey(),this.getCharacterEncoding());
            String[] value = (String[]) e.getValue();
            for (int j = 0;j < value.length;j++) {
               putParaValue(name, mustTool.filterValue(value[j],this.getCharacterEncoding()));
            }
        }
        
        ParseMultipartContent multipartContent = new ParseMultipartContent(mustTool);

        //从post ioStream中获取过滤后的参数数据
        inputStream = multipartContent.parse(this.getHttpServletRequest(),parasMap);
        isHasEspecialChar = multipartContent.isHasEspecialChar();
        
        Iterator iter = parasMap.keySet().iterator();
        while(iter.hasNext()){
            String keyt = (String)iter.next();
            // This runs after parse because parse appends to the lists.
            parasMap.put(keyt,Utils.toArrays((List)parasMap.get(keyt)));
        }
        
        // Headers are scanned only when no body field matched.
        if(!isHasEspecialChar){//判断header中是否有特殊字符
            isHasEspecialChar = this.headerHasEspecialChar();
        }
    }

    /**
     * 判断header字段中是否有特殊字符,header字段是没有过滤的
     */
    private boolean headerHasEspecialChar() {
        Enumeration  enu = this.getHeaderNames();
        while(enu.hasMoreElements()){
            String paraName = (String)enu.nextElement();
            log.info(new StringBuilder("header:").append(paraName).toString());
            // Returns true at the first header whose value matches headerMaster.
            if(headerMustTool.hasEspecialChar(this.getHeader(paraName))){
                return true;
            }
        }
        return false;
    }

    public boolean isHasEspecialChar() {
        return isHasEspecialChar;
    }

}

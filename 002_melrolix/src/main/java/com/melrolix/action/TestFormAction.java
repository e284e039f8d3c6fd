package com.melrolix.action;

import com.melrolix.FileUtil;
import org.apache.commons.lang.StringUtils;
import com.melrolix.vo.TestActionForm;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Struts action that exposes the submitted form to the "success" view as request attributes. Which
 * attributes are set depends on the subType parameter.
 */
public class TestFormAction extends org.apache.struts.action.Action {
    
	private static final Log log = LogFactory.getLog(TestFormAction.class);
    
    /**
     * This is the main action called from the Struts framework.
     * @param mapping The ActionMapping used to select this instance.
     * @param form The optional ActionForm bean for this request.
     * @param request The HTTP Request we are processing.
     * @param response The HTTP Response we are processing.
     * @throws java.lang.Exception
     * @return org.apache.struts.action.ActionForward
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response)
            throws Exception {
    	log.info("提交表单");
       TestActionForm tf =(TestActionForm)form;
       FormFile  ff = tf.getFile1();
       
       
       log.info("REQUEST Parameter取的值:\n"+request.getParameter("pdesc"));
     
        if(ff!=null){           
           tf.setFile1Name(ff.getFileName());
           // Each upload is saved as epoch milliseconds followed by "_img.jpg". The uploaded
           // file's own name and type are not used.
           FileUtil.writeToFile(ff, "d:\\"+(new Date().getTime())+"_img.jpg");         
        }
        String subType = request.getParameter("subType");
        // A blank or unrecognised subType sets none of tf, tf1 or tf2. "tff" is set in every case.
        if(!StringUtils.isBlank(subType)){
	         if("POST".equals(subType)){
	            request.setAttribute("tf", tf);
	         }else if("GET".equals(subType)){
	        	request.setAttribute("tf1", tf);
	         }else if("FILE".equals(subType)){
	        	request.setAttribute("tf2", tf);
	         }
        }
        request.setAttribute("tff", tf);  
        
        log.info("aaa"+request.getParameter("aaa"));
        
        // Forward control to the specified success URI
        return (mapping.findForward("success"));
    }
    
  
}

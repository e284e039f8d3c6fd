package com.melrolix.vo;

import org.apache.struts.upload.FormFile;

/**
 * Struts form bean filled from request parameters by property name. file1 and file2 receive
 * uploaded parts as FormFile.
 */
public class TestActionForm extends org.apache.struts.action.ActionForm {
       
   private String uname;
   private String filed1;
   private String pdesc;
   private FormFile file1;
   private FormFile file2;
   
   
   
/**
 * TestFormAction sets this to the client-side name of the file uploaded as file1.
 */
private String file1Name;
   /**
    * @return Returns the file1Name.
    */
   public String getFile1Name() {
       return file1Name;
   }
   /**
    * @param file1Name The file1Name to set.
    */
   public void setFile1Name(String file1Name) {
       this.file1Name = file1Name;
   }
   
   
   
  
    /**
     * @return Returns the uname.
     */
    public String getUname() {
        return uname;
    }
    /**
     * @param uname The uname to set.
     */
    public void setUname(String uname) {
        this.uname = uname;
    }
    /**
     * @return Returns the pdesc.
     */
    public String getPdesc() {
        return pdesc;
    }
    /**
     * @param desc The pdesc to set.
     */
    public void setPdesc(String desc) {
        // The request parameter "pdesc" binds through this setter even though its argument is
        // named desc.
        pdesc = desc;
    }
    /**
     * @return Returns the file1.
     */
    public FormFile getFile1() {
        return file1;
    }
    /**
     * @param file1 The file1 to set.
     */
    public void setFile1(FormFile file1) {
        this.file1 = file1;
    }
    /**
     * @return Returns the filed1.
     */
    public String getFiled1() {
        return filed1;
    }
    /**
     * @param filed1 The filed1 to set.
     */
    public void setFiled1(String filed1) {
        this.filed1 = filed1;
    }
    
    /**
     * @return Returns the file2.
     */
    public FormFile getFile2() {
        return file2;
    }
    /**
     * @param file2 The file2 to set.
     */
    public void setFile2(FormFile file2) {
        this.file2 = file2;
    }
}

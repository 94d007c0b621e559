/*
 * Declares, for a tag with an id attribute, a String scripting variable of that name available
 * after the tag ends; without id, no variable is declared.
 */
package com.cj.digg;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class strVariable extends TagExtraInfo {
    public strVariable() {
        super();
    }
    
    public VariableInfo[] getVariableInfo(TagData data) {
    	String id = (String)data.getAttribute("id");
    	if (id == null) {
        	return null;
    	}
        return new VariableInfo[] {
        		new VariableInfo(id, "java.lang.String", true, VariableInfo.AT_END) };
    }
     
}

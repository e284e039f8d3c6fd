/*
 * Checks text against a list of sensitive substrings and rewrites values that match.
 * hasEspecialChar lowercases the value and reports the first list entry found in it, logging that
 * entry; the array form stops at the first matching value. filterValue unescapes HTML entities
 * before checking, so an entity-encoded entry is still caught, but on a match it converts the
 * original value with Utils.toSBC. getMasterPattern builds a separate regex from the same list and
 * caches it.
 */
package com.melrolix.filter.security;

import com.melrolix.filter.Utils;
import com.melrolix.filter.apache.StringEscapeUtils;

import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TextValidTool
{
	private static final Log log=LogFactory.getLog(TextValidTool.class);
	private Pattern masterPattern=null;
	private String[] master =null;
	public TextValidTool(String[] master)
	{
		this.master=master;
	}
	public Pattern getMasterPattern()
	{
		// Built once on first call; master is set only in the constructor, so the cached pattern
		// stays consistent with it.
		if(masterPattern==null)
		{
			StringBuffer pSB=new StringBuffer();
			pSB.append(".*(");
			if(master!=null)
			{
				for (int i = 0; i <master.length; i++)
				{
					//需要转义的字符 
					if("(".equals(master[i])
							||")".equals(master[i])
							||"{".equals(master[i])
							||"}".equals(master[i])
							||"[".equals(master[i])
							||"]".equals(master[i])
							||"*".equals(master[i])
							||"+".equals(master[i])
							||"\\".equals(master[i])
							||".".equals(master[i])
							||"?".equals(master[i])
							)
					{
						pSB.append("\\");
					}
					pSB.append(master[i]);
					// Each entry adds two alternatives, itself and its toUnicode form, so two
					// entries give four alternatives inside .*( ).*.
					pSB.append("|").append(StringEscapeUtils.toUnicode(master[i]));
					if(i<master.length-1)
					{
						pSB.append("|");
					}
				}
			}
			pSB.append(").*");
			log.debug("过滤表过式:"+pSB.toString());
			masterPattern=Pattern.compile(pSB.toString());
		}
		return masterPattern;
	}
	public boolean hasEspecialChar(String value)
	{
		if(value!=null&&!"".equals(value)&&master!=null){
			// Only the value is lowercased, so an entry with ASCII capitals can never be found; an
			// empty entry matches every non-empty value.
			String valueLower=value.toLowerCase();
			
			for (int i = 0; i <master.length; i++)
			{
				if(valueLower.indexOf(master[i])!=-1)
				{
					log.info("安全过滤包,对值"+valueLower+"检测有敏感字符：【"+master[i]+"】");
					return true;
				}
			}
			return false;
		}
		return false;
	}
	public boolean hasEspecialChar(String[] values)
	{
		if(values!=null)
		{
			for (int i = 0; i < values.length; i++)
			{
				if(hasEspecialChar(values[i]))
				{
					return true;
				}
			}
			return false;
		}
		return false;
	}
	public String filterValue(String value,String code)
	{
		String unescapeStr=StringEscapeUtils.unescapeHtml(value);
		if(hasEspecialChar(unescapeStr))
		{
			value=Utils.toSBC(value);
		}
		return value;

	}
}

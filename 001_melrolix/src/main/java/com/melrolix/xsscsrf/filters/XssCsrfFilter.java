/*
 * Servlet filter that checks the Referer header against trusted hosts and passes a request on only
 * when the header matches or the URI is exempt. init reads trust, notfilter, isStartFilter,
 * redirect_url and configClass from init parameters and, when configClass is set, instantiates it
 * as an IConfig. Each doFilter call first copies non-blank values from that IConfig map into the
 * same instance fields that every request reads. It then sends requests that have a Referer to
 * checkUrlOrhost, which forwards rejected ones to redirect_url or answers 404.
 */
package com.melrolix.xsscsrf.filters;

import org.apache.commons.lang.StringUtils;
import com.melrolix.filter.config.IConfig;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XssCsrfFilter implements Filter {
	
	
	private static final Log  log=LogFactory.getLog(XssCsrfFilter.class);
    //过滤器配置
	private FilterConfig filterConfig;
	//可信任站点如果没有可信任站点则提交的url必须与当前服务器一致
	private String trust[] = {};
	//不需要过滤的URI
	private String notfilter[] = {};
	//是否开启过滤器
	private String isStartFilter;
	//错误信息
	private String errinfo = "";
	//如果存在url地址如果不为空则要转发到特定url地址，但是要提供一个公共layout
	private String redirect_url;
	//配置类
	private String configClass;
	private IConfig iConfig;
	
	public void init(FilterConfig filterConfig) throws ServletException 
	{
		this.filterConfig = filterConfig;
		//加载可信任站点配置
		if (StringUtils.isNotBlank(filterConfig.getInitParameter("trust"))) 
		{
			// Blank parameters keep the empty-array defaults; StringUtils.split drops empty
			// tokens, so "a,,b" gives [a, b].
			this.trust = StringUtils.split(
					filterConfig.getInitParameter("trust"), ",");
		}
		//加载不需要过滤的URI配置
		if (StringUtils.isNotBlank(filterConfig.getInitParameter("notfilter"))) 
		{
			this.notfilter = StringUtils.split(
					filterConfig.getInitParameter("notfilter"), ",");
		}
		//是否开启过滤器配置标志
		this.isStartFilter = filterConfig.getInitParameter("isStartFilter");

		//重定向到哪一个URL地址去。
		redirect_url=filterConfig.getInitParameter("redirect_url");
		configClass=filterConfig.getInitParameter("configClass");
		try
		{
			if(StringUtils.isNotBlank(configClass))
			{
				// Needs a public no-argument constructor. A failure is only logged, which leaves
				// iConfig null, so the init-parameter values stay in force.
				iConfig=(IConfig)(Class.forName(configClass)).newInstance();
			}
			else
			{
				log.debug("init configClass配置项为空,默认通过web.xml获取");
			}
		}
		catch(Exception  e)
		{
			e.printStackTrace();
			log.error("init configClass失败，请检查【configClass】参数配置是否正确",e);
		}
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException 
	{
        log.debug("进来过滤非法URL");
        try 
        {
        	if(iConfig!=null)
        	{
	        	// The map is fetched on every request, and non-blank entries overwrite the fields
	        	// for good, so a later blank entry keeps the previous value rather than restoring
	        	// the init parameter.
	        	Map<String,String> map =iConfig.getConfig();
	        	if(map!=null)
	        	{
		        	String trust=map.get("trust");
		        	String redirect_url=map.get("redirect_url");
		        	String notfilter=map.get("notfilter");
		        	String isStartFilter=map.get("isStartFilter");
		        	log.debug("configClass配置项不为空="+configClass+"通过接口实现类获取trust="+trust+"获取redirect_url"+redirect_url+"获取notfilter"+notfilter+"获取isStartFilter"+isStartFilter);
		        	if(StringUtils.isNotBlank(trust))
		        	{
		        		this.trust=StringUtils.split(trust,",");
		        	}
		        	if(StringUtils.isNotBlank(redirect_url))
		        	{
		        		this.redirect_url=redirect_url;
		        	}
		        	if(StringUtils.isNotBlank(notfilter))
		        	{
		        		this.notfilter=StringUtils.split(notfilter,",");
		        	}
		        	if(StringUtils.isNotBlank(isStartFilter))
		        	{
		        		this.isStartFilter=isStartFilter;
		        	}
	        	}
	        	else
	        	{
	        		log.debug("接口实现类map返回数据为,不更新全局配置项");
	        	}
        	}
        }
        catch(Exception  e)
		{
        	e.printStackTrace();
			log.error(" doFilter configClass失败，请检查【configClass】参数配置是否正确",e);
		}
		try
		{	
			 
				//判断是否开启
			if("true".equals(this.isStartFilter)){
				HttpServletRequest req = (HttpServletRequest) request;
				HttpServletResponse rep = (HttpServletResponse) response;
				//获取当前入口地址。
				String refererUrl = req.getHeader("REFERER");
				log.debug("refererUrl is "+refererUrl);
				log.debug("当前请求URL = " + req.getRequestURI());
				//判断是否合法URL地址信任站点等。
				if (refererUrl == null || refererUrl.equals("")) 
				{
					log.debug("-------------合法------------");
					filterChain.doFilter(request, response);
				} 
				else 
				{
					checkUrlOrhost(request, response, filterChain, req, rep, refererUrl);
				}
			}
			else{
				log.debug("关闭状态");
				filterChain.doFilter(request, response);
			}
		}	catch (ServletException sx) {
			System.err.println(sx.getMessage());
			throw sx;
		} catch (IOException iox) {
			System.err.println(iox.getMessage());
			throw iox;
		}
		
		
	}

	private void checkUrlOrhost(ServletRequest request,
			ServletResponse response, FilterChain filterChain,
			HttpServletRequest req, HttpServletResponse rep,
			String refererUrl) throws ServletException, IOException 
	{
		
		boolean trustflag = false;
		//获取后边访问地址并判断是否在trust中如果在则合法。直接跳出。
		for (int i = 0; i < trust.length; i++) 
		{
			if (matchesTrust(refererUrl, trust[i])) 
			{
				log.debug("判断是否合法: = " + trust[i]);
				trustflag = true;
				break;
			}
		}
		// The server's own name is used only when no trust entries exist at all.
		if (trust.length == 0)
		{
			trustflag = matchesTrust(refererUrl, req.getServerName());
		}

		// A substring test on this request's URI, not on the Referer: with notfilter [/api], a
		// request to /app/api/x from an untrusted site still passes, and empty entries are
		// skipped.
		for (int i = 0; i < notfilter.length; i++) 
		{

			if (trustflag == false) 
			{
				log.debug(notfilter.length+"");
				log.debug(req.getRequestURI().indexOf(notfilter[i])+"");
				//如果URI相当则说明不需要过滤
				if (!notfilter[i].equals("")&& req.getRequestURI().indexOf(notfilter[i]) != -1) 
				{
					log.debug("说明是不合法站点，但该URL无需过滤,URL = "+refererUrl);
					trustflag = true;
					break;
				}
			}
		}

		//判断是否是非法,如果不在可信任。
		log.debug("判断是否是非法");
		if (trustflag == false) 
		{
			if (trustflag == false) 
			{
				errinfo = "说明不是合法的站点";
			}
			log.info("com.melrolix.filter.PageSafeFilter.error("
					+ refererUrl + ")" + errinfo);

			// 提交到错误处理页面
			if (redirect_url != null && !"".equals(redirect_url)) 
			{
				// The path must resolve through this application's dispatcher. Without
				// redirect_url the response gets status 404 only, and the chain is never called.
				request.getRequestDispatcher(redirect_url).forward(request, response);
			} 
			else 
			{
				rep.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
			return;
		} 
		else
		{
			log.debug("-------------合法------------");
			filterChain.doFilter(request, response);
		}
	}

	private static boolean matchesTrust(String refererUrl, String trustEntry)
	{
		String entry = trustEntry == null ? "" : trustEntry.trim().toLowerCase();
		if (entry.length() == 0)
		{
			return false;
		}
		String host;
		String authority;
		try
		{
			URI uri = new URI(refererUrl.trim());
			host = uri.getHost();
			authority = uri.getRawAuthority();
		}
		catch (URISyntaxException e)
		{
			return false;
		}
		if (host == null)
		{
			return false;
		}
		host = host.toLowerCase();
		// The leading dot keeps notexample.com from matching example.com.
		return host.equals(entry) || host.endsWith("." + entry)
				|| (authority != null && authority.toLowerCase().equals(entry));
	}

	public void destroy() {
	}

}

<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.melrolix.vo.TestActionForm" %>
<html>
<body>
<%
	String[] names = {"tf", "tf1", "tf2", "tff"};
	for (int i = 0; i < names.length; i++) {
		TestActionForm form = (TestActionForm) request.getAttribute(names[i]);
		if (form != null) {
%>
<p><%= names[i] %>: uname=<%= form.getUname() %> filed1=<%= form.getFiled1() %> pdesc=<%= form.getPdesc() %> file1Name=<%= form.getFile1Name() %></p>
<%
		}
	}
%>
</body>
</html>

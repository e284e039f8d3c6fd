<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<h2>POST</h2>
<form action="testForm.do" method="post">
  <input type="hidden" name="subType" value="POST"/>
  uname <input name="uname"/> filed1 <input name="filed1"/> pdesc <input name="pdesc"/>
  <input type="submit"/>
</form>
<h2>GET</h2>
<form action="testForm.do" method="get">
  <input type="hidden" name="subType" value="GET"/>
  uname <input name="uname"/> filed1 <input name="filed1"/> pdesc <input name="pdesc"/>
  <input type="submit"/>
</form>
<h2>FILE</h2>
<form action="testForm.do" method="post" enctype="multipart/form-data">
  <input type="hidden" name="subType" value="FILE"/>
  uname <input name="uname"/> filed1 <input name="filed1"/> pdesc <input name="pdesc"/>
  file1 <input type="file" name="file1"/>
  <input type="submit"/>
</form>
</body>
</html>

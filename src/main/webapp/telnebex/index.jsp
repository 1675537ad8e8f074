<html>
<head><title>Telnebex</title></head>
<body>
<h2>Telnebex server</h2>
<p>The server is running.</p>
<p><a href="/admin/index.jsp">Administration</a></p>
</body>
</html>

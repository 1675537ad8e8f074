<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the admin console page (index.xml or index.xml.template) into HTML. Each object
     href is read with document(), which telnebex.server.AdminURIResolver answers with the
     object's RDF/XML; its properties are listed, object references (also the members of a bag) as links. -->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:r="http://www.w3.org/1999/02/22-rdf-syntax-ns#"
    exclude-result-prefixes="r">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/admin">
    <html>
      <head><title>Telnebex administration - <xsl:value-of select="@name"/></title></head>
      <body>
        <h1>Telnebex administration - <xsl:value-of select="@name"/></h1>
        <xsl:if test="@title">
          <h2><xsl:value-of select="@title"/></h2>
        </xsl:if>
        <xsl:for-each select="object">
          <xsl:apply-templates select="document(@href)/r:RDF/*"/>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="r:RDF/*">
    <h3><xsl:value-of select="local-name()"/>: <xsl:value-of select="@r:about"/></h3>
    <table border="1">
      <xsl:for-each select="*">
        <tr>
          <td><xsl:value-of select="local-name()"/></td>
          <td>
            <xsl:choose>
              <xsl:when test="descendant-or-self::*/@r:resource">
                <xsl:for-each select="descendant-or-self::*/@r:resource">
                  <a href="{.}"><xsl:value-of select="."/></a><br/>
                </xsl:for-each>
              </xsl:when>
              <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
            </xsl:choose>
          </td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>

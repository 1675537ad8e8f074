<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- Persistence field to column mappings read by telnebex.server.ddi.PMFieldMapper:
     <entity><name>Table</name><field-map><field-name>f</field-name><col-name>c</col-name></field-map></entity>.
     A field without an entry is stored in the column of the same name, which holds for every
     field of META-INF/tables-mysql.sql. -->
<persistence-mappings/>

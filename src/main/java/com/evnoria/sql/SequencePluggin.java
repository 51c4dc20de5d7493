/*
 * Hands out the next number of a named counter stored in a database table. runMethod turns
 * autocommit off and reads the counter row with select ... for update. It returns the current
 * value in a select/sequence/next document and then writes back that value plus one before
 * committing. Subclasses supply the connection source and the counter name; the table and its name
 * and number columns default to sequence, name and sequence, and each can be overridden per
 * request element. On an SQL or document error the transaction is rolled back and an XpcException
 * is thrown, and any connection obtained is handed back to the context.
 */
package com.evnoria.sql;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcMethod;
import com.evnoria.xpc.XpcSecurity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class SequencePluggin implements XpcMethod {
    static Logger logger = LoggerFactory.getLogger(SequencePluggin.class);
    public abstract DatabaseContext getContext(XpcSecurity securityDetails) throws XpcException;

    public abstract String getName(Element elem) throws XpcException;

    public String getTable(Element elem) throws XpcException {
      return "sequence";
    }

    public String getNameColumn(Element elem) throws XpcException {
      return "name";
    }

    public String getNumberColumn(Element elem) throws XpcException {
      return "sequence";
    }

    @Override
    public XData runMethod(XpcSecurity securityDetails,Element elem) throws EvnoriaException {
      Connection con = null;
      DatabaseContext context = null;
      try {
        context = getContext(securityDetails);
        if (context==null) throw new XpcException("Pluggin "+getClass().getName()+
          ": not initialized properly: getContext() should not return null");
        XData output = null;
        con = context.getConnection();
        String table = getTable(elem);
        String nameColumn = getNameColumn(elem);
        String numberColumn = getNumberColumn(elem);
        String name = getName(elem);
        // Table and column names are joined into the text, while the counter name is bound as a
        // parameter. for update locks the row, so concurrent callers wait until this transaction
        // ends.
        String sql = "select "+numberColumn+" from "+table+" where "+nameColumn+"=?";
        sql += " for update ";
        // Autocommit goes off so that the row lock taken by the select lasts until the update is
        // committed.
        con.setAutoCommit(false); // beginTrans
        PreparedStatement s = con.prepareStatement(sql);
        s.setString(1, name);
        ResultSet rs = s.executeQuery();
        output = new XData("<select/>");
        Document doc = output.getDocument();
        int cnt=0;
        int seq = 0;
        Element selectElement = doc.getDocumentElement(); // <select>...</select>
        cnt=0;
        // Normally this loop sees one row. If several rows match, each value is returned but only
        // the last one plus one is written back. Example: a stored 41 returns next 41 and stores
        // 42.
        while (rs.next()) {
          Element element = doc.createElement("sequence");
          seq = rs.getInt(1);
          String newSequenceNo = String.valueOf(seq);
          Misc.createChildElement(element,"next",newSequenceNo);
          seq++; // value stored back for the next caller
          selectElement.appendChild(element);
          selectElement.appendChild(doc.createTextNode("\n")); // pretty printing
          cnt++;
        }
        // With no matching row the result is notfound and no update is made.
        if (cnt==0) {
          output = new XData("<notfound/>");
        } else {
          output.notifyDocumentChanged();
          sql = "update "+table+" set "+numberColumn+"=? where "+nameColumn+"=?";
          logger.info("query="+sql);
          PreparedStatement update = con.prepareStatement(sql);
          update.setInt(1, seq);
          update.setString(2, name);
          update.executeUpdate();
          con.commit(); // commitTrans
          rs.close();
          s.close();
          update.close();
          // Autocommit is switched back on for later users of this connection.
          con.setAutoCommit(true);
        }
        return output;
      } catch (XDataException e) {
        try {
          con.rollback();
        } catch (SQLException ex) {
          throw new XpcException("Application Error: Could not get next sequence number:"+ex);
        }
        throw new XpcException("Application Error: Could not get next sequence number:"+e);
      } catch (SQLException e) {
        try {
          con.rollback();
        } catch (SQLException ex) {
          throw new XpcException("Application Error: Could not get next sequence number:"+ex);
        }
        throw new XpcException("Application Error: Could not get next sequence number:"+e);
      } finally {
        try {
          // Errors while releasing are ignored, so they cannot replace the result or an exception
          // already being thrown.
          if (con != null) context.releaseConnection(con);
        } catch (Exception e9) {}
      }
    }
}

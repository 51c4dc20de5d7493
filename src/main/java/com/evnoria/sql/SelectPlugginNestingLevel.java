/*
 * Models one level of a nested select as a tree: each level holds the tables mapped into it and
 * its child levels. It builds its share of the SELECT column list, the FROM/join text, the WHERE
 * text and the ORDER BY items by asking its own tables first and then only its first child level,
 * so the query follows a single chain of levels. countPrimaryKeys must run before getValues,
 * because it records where this level's key columns end. getValues then walks the joined result
 * set, adding an element named after each level, and uses the owning plugin's count of unchanged
 * leading key values to decide when a row starts a new element here.
 */
package com.evnoria.sql;

import com.evnoria.xpc.XpcException;
import com.evnoria.xpc.XpcSecurity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SelectPlugginNestingLevel {
  protected SelectPluggin parentPluggin;
  protected SelectPlugginNestingLevel parentLevel;
  private String levelName;
  private Vector< SelectPlugginTable > tables = new Vector< SelectPlugginTable >();
  private Vector< SelectPlugginNestingLevel > subLevels = new Vector< SelectPlugginNestingLevel >();
  /**
   * Holds the key count of this level and every level above it in the chain; getValues compares it
   * with the plugin's count of unchanged leading key values.
   */
  private int indexAfterMyLastPrimaryKey; // set in countPrimaryKeys
  /**
   * Stays -1 until setDbType is called; getValues hands it to each table and to the first sub
   * level before any values are read.
   */
  private int dbType = -1;

  public SelectPlugginNestingLevel(SelectPluggin pluggin,SelectPlugginNestingLevel parentLevel,String levelName) {
    parentPluggin  = pluggin;
    this.parentLevel = parentLevel;
    this.levelName = levelName;
  }

  /**
   * Attaches an already built level and leaves its parentLevel as it is, unlike the overload
   * below, which creates the child with this level as its parent.
   */
  public void addLevel(SelectPlugginNestingLevel level) {
    subLevels.add(level);
  }

  public SelectPlugginNestingLevel addLevel(String levelName) {
    SelectPlugginNestingLevel level = new SelectPlugginNestingLevel(parentPluggin,this,levelName);
    subLevels.add(level);
    return level;
  }

  /**
   * Numbers key columns depth first in the same order the column list is built: the tables of this
   * level, then the first sub level. Example: starting at 0, if the two tables here add one and
   * two keys, indexAfterMyLastPrimaryKey becomes 3 and the first sub level goes on counting from
   * 3.
   */
  public int countPrimaryKeys(int numSoFar) {
    for (int i=0;i<tables.size();i++) {
      SelectPlugginTable table = tables.elementAt(i);
      numSoFar = table.countPrimaryKeys(numSoFar);
    }
    indexAfterMyLastPrimaryKey = numSoFar;
    if (subLevels.size()>0) {
      SelectPlugginNestingLevel level = subLevels.elementAt(0); // only the first sub level is followed
      numSoFar = level.countPrimaryKeys(numSoFar);
    }
    return numSoFar;
  }

  /**
   * Checks this level's tables before any sub level, so the first match hides the same alias
   * deeper down. Unlike the SQL builders it searches every sub level, not only the first, and
   * returns null when no level has the alias.
   */
  public SelectPlugginTable findTable(String alias) {
    for (int i=0;i<tables.size();i++) {
      SelectPlugginTable table = tables.elementAt(i);
      if (table.alias.equals(alias)) {
        return table;
      }
    }
    // recursive search of all sub levels
    for (int i=0;i<subLevels.size();i++) {
      SelectPlugginNestingLevel subLevel = subLevels.elementAt(i);
      SelectPlugginTable table = subLevel.findTable(alias);
      if (table!=null) {
        return table;
      }
    }
    return null;
  }

  public String getLevelName() {
    return levelName;
  }

  public boolean getValues(XpcSecurity securityDetails,ResultSet rs,Element elem) throws XpcException,SQLException {
    // returns true while the result set has more rows
    Document doc = elem.getOwnerDocument();
    // The level element is built even when no table yields a value, because sub levels append into
    // it; it is attached to elem only when a table of this level produced a value.
    Element parentOfNewFields = doc.createElement(levelName);
    parentOfNewFields.appendChild(doc.createTextNode("\n"));
    boolean hadAtLeastOneValue = false;
    for (int i=0;i<tables.size();i++) {
      SelectPlugginTable table = tables.elementAt(i);
      table.setDbType(this.dbType);
      if (table.getValues(securityDetails,rs,parentOfNewFields)) hadAtLeastOneValue=true;
    }
    if (hadAtLeastOneValue) {
      elem.appendChild(parentOfNewFields);
      elem.appendChild(doc.createTextNode("\n"));
    }
    // Each pass lets the first sub level read one or more rows. The loop repeats while the new row
    // keeps this level's keys, so several child elements collect under the one element of this
    // level.
    while (subLevels.size()>0) {
      // only the first sub level is followed
      SelectPlugginNestingLevel level = subLevels.elementAt(0);
      level.setDbType(this.dbType); // recursive
      boolean haveMore = level.getValues(securityDetails,rs,parentOfNewFields); // recursive
      if (!haveMore) {
        // no more rows
        return false;
      }
      // Example: with indexAfterMyLastPrimaryKey at 2, a new row that shares its first 2 key
      // values loops again, while a count of 1 returns so that the caller starts a new element.
      if (this.parentPluggin.numberOfPrimaryKeyValuesThatHaveNotChanged<indexAfterMyLastPrimaryKey) {
      	// a key of this level changed, so the next row belongs to a new element
      	return haveMore;
      }
    }
    // Only a level with no sub level reaches this point, since the loop above can leave only by
    // returning. It moves the cursor and records how many leading key values the new row shares
    // with the previous one, for the levels above to compare.
    boolean haveMore = rs.next();
    if (haveMore) {
    	this.parentPluggin.setNumberOfPrimaryKeyValuesThatHaveNotChanged(rs);
    }
    return haveMore;
  }

  /**
   * Takes the first non-negative answer, from the tables in order and then from the first sub
   * level, and returns -1 when none gives one.
   */
  public int howManyPrimaryKeyValuesHaveNotChanged(ResultSet rs,Object[] newKeys,Object[] previousKeys) throws SQLException {
    int numTheSame=-1;
    for (int i=0;i<tables.size();i++) {
      SelectPlugginTable table = tables.elementAt(i);
      int tmp = table.howManyPrimaryKeyValuesHaveNotChanged(rs,newKeys,previousKeys);
      if (numTheSame<0 && tmp>=0) numTheSame = tmp;
    }
    if (subLevels.size()>0) {
      SelectPlugginNestingLevel level = subLevels.elementAt(0); // only the first sub level is followed
      int tmp = level.howManyPrimaryKeyValuesHaveNotChanged(rs,newKeys,previousKeys);
      if (numTheSame<0 && tmp>=0) numTheSame = tmp;
    }
    return numTheSame;
  }

  public void joinColumn(String columnInThisTable,String columnInParentTable) {
    ColumnJoin map = new ColumnJoin();
    map.column = columnInThisTable;
    map.relatedTableColumn = columnInParentTable;
  }

  public void mapColumnDead(String columnName,String criteriaName,String attributeName,boolean primaryKey,
    boolean allowSpecify,boolean allowAnyOrder)
  {
  }

  public SelectPlugginTable mapTable(String tableName,String entityName, String alias) throws XpcException {
    SelectPlugginTable table = new SelectPlugginTable(this,tableName,entityName,alias);
    tables.add(table);
    return table;
  }

  class ColumnMap {
    int columnNo;
    String columnName;
    String criteriaName;
    String attributeName;
    boolean primaryKey;
    boolean allowSpecify;
    boolean allowAnyOrder;
  }

  class ColumnJoin {
    String column;
    String relatedTableColumn;
  }

  public int numTables() {
    return tables.size();
  }

  /**
   * Table column lists are joined with commas and the first sub level's list is appended. sep
   * stays empty if this level added nothing, so no leading comma appears.
   */
  public String selectColumnsSql() {
    String sql = "";
    String sep = "";
    for (int i=0;i<tables.size();i++) {
      SelectPlugginTable table = tables.elementAt(i);
      String tmpSql = table.selectColumnsSql();
      if (!tmpSql.equals("")) {
        sql += sep+tmpSql;
        sep = ",";
      }
    }
    if (subLevels.size()>0) {
      SelectPlugginNestingLevel level = subLevels.elementAt(0); // only the first sub level is followed
      String nestedLevelSql = level.selectColumnsSql();
      if (!nestedLevelSql.equals("")) {
        sql += sep+nestedLevelSql;
      }
    }
    return sql;
  }

  public String tablesSql(boolean isFirstTable) {
    /*returns without comma*/
    String sql = "";
    String sep = "";
    for (int i=0;i<tables.size();i++) {
      SelectPlugginTable table = tables.elementAt(i);
      String tmpSql = table.tablesSql(isFirstTable);
      if (!tmpSql.equals("")) {
        sql += sep+tmpSql;
        sep = " ";
      }
      // The flag is cleared after the first table even when that table produced no text, so only
      // the first table of the whole chain gets true. A level with no tables passes the caller's
      // flag on to its sub level unchanged.
      isFirstTable = false; // force all the other tables to join
    }
    if (subLevels.size()>0) {
      SelectPlugginNestingLevel level = subLevels.elementAt(0); // only the first sub level is followed
      String nestedLevelSql = level.tablesSql(isFirstTable);
      if (!nestedLevelSql.equals("")) {
        sql += sep+nestedLevelSql;
      }
    }
    return sql;
  }

  /**
   * Conditions from each table and from the first sub level are joined with and; an empty result
   * means no level added a condition.
   */
  public String whereSql(XpcSecurity securityDetails,Element elem) throws XpcException {
    String sql = "";
    String sep = "";
    for (int i=0;i<tables.size();i++) {
      SelectPlugginTable table = tables.elementAt(i);
      String tmpSql = table.whereSql(securityDetails,elem);
      if (!tmpSql.equals("")) {
        sql += sep+tmpSql;
        sep = " and ";
      }
    }
    if (subLevels.size()>0) {
      SelectPlugginNestingLevel level = subLevels.elementAt(0); // only the first sub level is followed
      String nestedLevelSql = level.whereSql(securityDetails,elem);
      if (!nestedLevelSql.equals("")) {
        sql += sep+nestedLevelSql;
      }
    }
    return sql;
  }

  /**
   * Returns the first non-empty match among this level's tables; otherwise it returns whatever the
   * first sub level finds, or an empty string when there is no sub level.
   */
  public String findColumnName(String fieldName) throws XpcException {
  	String columnName = "";
    for (int i=0;i<tables.size();i++) {
      SelectPlugginTable table = tables.elementAt(i);
      columnName = table.findColumnName(fieldName);
      if (!columnName.equals(""))
      	return columnName;
    }
    if (subLevels.size()>0) {
      SelectPlugginNestingLevel level = subLevels.elementAt(0); // only the first sub level is followed
      columnName = level.findColumnName(fieldName);
    }
    return columnName;
  }

  /**
   * Tables put their entries straight into the shared orderItems map, and this level's tables go
   * before those of its first sub level.
   */
  public void orderByClause(XpcSecurity securityDetails,Element elem,Hashtable< Integer,String > orderItems) throws XpcException {
    for (int i=0;i<tables.size();i++) {
      SelectPlugginTable table = tables.elementAt(i);
      table.orderByClause(securityDetails,elem,orderItems);
    }
    if (subLevels.size()>0) {
      SelectPlugginNestingLevel level = subLevels.elementAt(0); // only the first sub level is followed
      level.orderByClause(securityDetails,elem,orderItems);
    }
  }

  public int countSubLevels() {
  	return subLevels.size();
  }

  public int getDbType() {
	return dbType;
  }

  public void setDbType(int i) {
	dbType = i;
  }
}

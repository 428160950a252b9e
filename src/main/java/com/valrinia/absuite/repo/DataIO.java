/*
 * Stores and reads count records in an SQLite database at Constants.URL_COUNTS, opening a new
 * connection in each method and closing it before returning. touchDB creates the single counts
 * table, and the save, update, delete and query methods all rely on its twelve columns and their
 * order. getCounts runs either its own newest-first query or SQL built elsewhere, such as by
 * QueryCountBuilder, and rebuilds each row as a Count. backupDB and importDB copy whole databases
 * out and in with SQLite statements.
 */
package com.valrinia.absuite.repo;

import com.valrinia.absuite.contract.Constants;
import com.valrinia.absuite.contract.Count;
import com.valrinia.absuite.contract.TypeCUR;
import com.valrinia.absuite.util.AppLogger;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class DataIO {

    //ensure table exists
    public static void touchDB() throws SQLException {
        // Must run before the other methods, since each of them expects the counts table; IF NOT
        // EXISTS makes repeat calls harmless. WITHOUT ROWID keys rows on count_id, so that primary
        // key also rejects duplicate ids.
        try ( Connection conn = DriverManager.getConnection(Constants.URL_COUNTS)) {
            conn.createStatement().execute(
                    "CREATE TABLE IF NOT EXISTS counts ("
                    + "count_id TEXT,"
                    + "count_date INTEGER,"
                    + "abs_id TEXT,"
                    + "hw_id TEXT,"
                    + "flags INTEGER,"
                    + "teller TEXT,"
                    + "note TEXT,"
                    + "cur TEXT,"
                    + "pieces INTEGER,"
                    + "total INTEGER,"
                    + "sn TEXT,"
                    + "value_pieces TEXT,"
                    + "PRIMARY KEY(count_id)) WITHOUT ROWID;"
            );
        }
    }

    /**
     * Caps both the default query in getCounts and every query QueryCountBuilder.build produces at
     * 1000 rows.
     */
    public static final int QUERY_LIMIT = 1_000;
    
    public static void saveCount(Count count) throws SQLException {
        // The twelve placeholders are filled in the table's column order; reusing an existing
        // count_id breaks the primary key and reaches the caller as a logged, rethrown
        // SQLException.
        try ( Connection conn = DriverManager.getConnection(Constants.URL_COUNTS);  PreparedStatement ps = conn.prepareStatement("INSERT INTO counts VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
            ps.setString(1, count.getId());
            ps.setLong(2, count.getDate());
            ps.setString(3, count.getAbsId());
            ps.setString(4, count.getHwId());
            ps.setInt(5, count.getFlags());
            ps.setString(6, count.getTeller());
            ps.setString(7, count.getNote());
            // The currency is stored by enum name so getCounts can restore it with
            // TypeCUR.valueOf.
            ps.setString(8, count.getCUR().name());
            ps.setInt(9, count.getPieces());
            ps.setInt(10, count.getTotal());
            ps.setString(11, count.getSnString());
            ps.setString(12, count.getValuePiecesString());
            ps.executeUpdate();
        } catch (Exception ex) {
            AppLogger.getInstance().log(ex.getMessage(), DataIO.class.getName(), Level.SEVERE);
            throw ex;
        }
    }
    
     /**
      * Changes only the note column; a count_id that matches no row updates nothing and raises no
      * error.
      */
     public static void updateCount(Count count) throws SQLException {
        try ( Connection conn = DriverManager.getConnection(Constants.URL_COUNTS);  
                PreparedStatement ps = conn.prepareStatement("UPDATE counts SET note = ? WHERE count_id = ?;")) {
            ps.setString(1, count.getNote());
            ps.setString(2, count.getId());
            ps.executeUpdate();
        } catch (Exception ex) {
            AppLogger.getInstance().log(ex.getMessage(), DataIO.class.getName(), Level.SEVERE);
            throw ex;
        }
    }
     
    public static void deleteCounts(List<Count> cList) throws SQLException {
        try ( Connection conn = DriverManager.getConnection(Constants.URL_COUNTS);  PreparedStatement ps = conn.prepareStatement("DELETE FROM counts WHERE count_id = ?;")) {
            // Autocommit is off so all deletes form one transaction; commit is reached only if
            // every executeUpdate succeeds, and an empty list commits nothing.
            conn.setAutoCommit(false);
            for (Count c : cList) {
                ps.setObject(1, c.getId());
                ps.executeUpdate();
            }
            conn.commit();
            conn.setAutoCommit(true);
        } catch (SQLException ex) {
            AppLogger.getInstance().log(ex.getMessage(), DataIO.class.getName(), Level.SEVERE);
            throw ex;
        }
    }
    
    /**
     * A null query selects the newest 1000 counts; otherwise the given SQL runs unchanged and must
     * return every counts column by name. An SQLException is logged and the rows read so far are
     * returned, so a failed connection yields an empty list.
     */
    public static List<Count> getCounts(String query) {
        ArrayList<Count> initialList = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(Constants.URL_COUNTS)) {
            ResultSet r = conn.createStatement().executeQuery(
                    (query == null)
                    ? "SELECT * FROM counts ORDER BY count_date DESC LIMIT " + QUERY_LIMIT + ";"
                    : query
            );
            while (r.next()) {
                // value_pieces holds integers joined by single spaces, so "5 0 12" becomes {5, 0,
                // 12}; an empty or non-numeric part makes parseInt throw NumberFormatException,
                // which this method does not catch.
                String[] pieceStrings = r.getString("value_pieces").split(" ");
                Integer[] pieces = new Integer[pieceStrings.length];
                for (int i = 0; i < pieceStrings.length; i++) {
                    pieces[i] = Integer.parseInt(pieceStrings[i]);
                }
                // An unknown cur name makes TypeCUR.valueOf throw IllegalArgumentException; sn is
                // split on spaces the same way as value_pieces.
                Count s = new Count(
                        r.getString("count_id"),
                        r.getLong("count_date"),
                        r.getString("abs_id"),
                        r.getString("hw_id"),
                        r.getInt("flags"),
                        r.getString("teller"),
                        r.getString("note"),
                        TypeCUR.valueOf(r.getString("cur")),
                        r.getInt("pieces"),
                        r.getInt("total"),
                        r.getString("sn").split(" "),
                        pieces
                );
                initialList.add(s);
            }
        } catch (SQLException ex) {
            AppLogger.getInstance().log(ex.getMessage(), DataIO.class.getName(), Level.SEVERE);
        }
        return initialList;
    }

    /**
     * Returns each distinct teller sorted by name; a NULL teller comes back as a null entry, and
     * errors are logged with whatever was read so far returned.
     */
    public static List<String> getUsers() {
        ArrayList<String> result = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(Constants.URL_COUNTS)) {
            ResultSet r = conn.createStatement().executeQuery("SELECT DISTINCT teller FROM counts ORDER BY teller;");
            while (r.next()) {
                result.add(r.getString(1));
            }
        } catch (SQLException ex) {
            AppLogger.getInstance().log(ex.getMessage(), DataIO.class.getName(), Level.SEVERE);
        }
        return result;
    }

    /**
     * SQLite's VACUUM INTO writes a compacted copy of the main database to the absolute path of
     * destination; errors go to the caller.
     */
    public static void backupDB(File destination) throws SQLException {
       try(Connection conn = DriverManager.getConnection(Constants.URL_COUNTS);
                 PreparedStatement ps = conn.prepareStatement("VACUUM main INTO ?;")) {
            ps.setString(1, destination.getAbsolutePath());
            ps.executeUpdate();
        } 
    }

    /**
     * The file is attached as schema source, its counts rows are copied in, and it is detached.
     * INSERT OR IGNORE keeps the existing row whenever a count_id is already present, and SELECT *
     * needs the source table to have the same column order.
     */
    public static void importDB(File dbFile) throws SQLException {
        try(Connection c = DriverManager.getConnection(Constants.URL_COUNTS);
                PreparedStatement ps = c.prepareStatement("ATTACH DATABASE ? AS source;")) {
            ps.setString(1, dbFile.getAbsolutePath());
            ps.execute();
            c.createStatement().execute("INSERT OR IGNORE INTO counts SELECT * from source.counts;");
            c.createStatement().execute("DETACH DATABASE 'source'");
            AppLogger.getInstance().log("db successfuly detached", DataIO.class.getName(), Level.INFO);
        }
    }

}

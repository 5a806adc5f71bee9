package com.renrevia.content.db;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.util.sql.Datasource;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class CreateTestDB implements ILogConstants, IConfigConstants
{
    public static void main( String[] args )
        throws Exception
    {
        String crawler = args.length > 0 ? args[0] : "db-test";
        DBCrawlerConfig dbcc = (DBCrawlerConfig)Execution.context().config().get( new Key( "content.db-config[]" ), crawler );
        Datasource ds = dbcc.getDatasource();

        System.out.println( "datasource = " + ds );
        Connection conn = ds.getConnection();

        Statement s = conn.createStatement();
        try
        {
            s.executeUpdate( "drop table simple_db_test" );
        }
        catch( SQLException ex )
        {
        }

        // Create the table
        s.executeUpdate( "create table simple_db_test("
                         + " product varchar( 255 ) not null,"
                         + " sequence_id integer not null,"
                         + " content LONG,"
                         + " PRIMARY KEY( sequence_id )"
                         + " )" );

        String[] files = new String[] {
            "testdata/index.html",
            "testdata/file1.html",
            "testdata/file2.html"
        };
        
        // Now add entries to the table with a product name and content
        PreparedStatement ps = conn.prepareStatement( "insert into "
                                                      + "simple_db_test ( product, sequence_id, content ) values "
                                                      + "( ?, ?, ? )" );
        
        for( int i = 0; i < files.length; i++ )
        {
            ps.setString( 1, "myname" );
            ps.setInt( 2, i );

            // Set up the stream for a file
            URL url = CreateTestDB.class.getResource( files[i] );
            int fs = (int)new File( new URI( url.toExternalForm() ) ).length();
            ps.setBinaryStream( 3, url.openStream(), fs );

            if( ps.executeUpdate() != 1 )
            {
                throw new SQLException( "unable to insert" );
            }
        }
        conn.commit();
    }
}

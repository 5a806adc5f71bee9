package com.renrevia.analytics;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.infra.InfraLogEvents;

import java.util.List;

public class Department 
{
	private String		name;
	private List		ipList;
	
	public Department( String name, List ipList )
	{
		this.name = name;
		this.ipList = ipList;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public boolean isMatch( String ipCheck )
	{
		// An empty list matches nothing.
		for( int i = 0; i < ipList.size(); i++ )
		{
			String compare = (String)ipList.get( i );
			if( ipCheck.startsWith( compare ) )
				return true;
		}
		return false;
	}
	
	public List getIpList()
	{
		return ipList;
	}
	
	public static void logDepartmentInfo()
	{
		try
		{
			// Spins without sleeping until another thread sets up the context, holding the calling
			// thread busy until then.
			while( Execution.context() == null )
			{}
			
			List departments = (List) Execution.context().config().get( new Key( "analytics.ip-addresses.department" ) );
			
			if( departments != null )
			{
				for( int i = 0; i < departments.size(); i++ )
				{
					Department department = (Department)departments.get( i );
					String departmentName = department.getName();
					List ipList = department.getIpList();
					if( ipList != null )
					{
						for( int j = 0; j < ipList.size(); j++ )
						{
							String ipAddress = (String)ipList.get( j );
							InfraLogEvents.logDepartmentName( departmentName, ipAddress );
						}
					}
				}
			}
		}
		catch( Exception e )
		{
			Execution.context().log().event( 0,"There was a problem logging the department name." );
		}
	}
}

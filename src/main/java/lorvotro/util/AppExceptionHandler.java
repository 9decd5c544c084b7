/*
 * Handles an uncaught exception by printing its stack trace and packing the current
 * ParamContextSingleton, the auth token singleton and an isExceptionOccurred flag into the given
 * intent. It then starts that activity and kills the process, so the extras carry state across the
 * restart.
 */
package lorvotro.util;

import android.content.Context;
import android.content.Intent;

import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.singleton.ParamContextSingleton;

public class AppExceptionHandler implements Thread.UncaughtExceptionHandler {

	Context context;
	Class<?> activityClass;
	Intent intent;
	
	public AppExceptionHandler( Context context, Class<?> activityClass, Intent intent ) {
		
		super();
		
		this.context = context;
		this.activityClass = activityClass;
		this.intent = intent;
	}
	
	@Override
	public void uncaughtException( Thread thread, Throwable exception ) {
		
		exception.printStackTrace();

		// Pass application state to the restarted activity
		intent.putExtra( "ParamContextObj", ParamContextSingleton.getInstance() );
		intent.putExtra( "AuthTokenObj", AuthTokenSingleton.getInstance() );
		intent.putExtra( "isExceptionOccurred", true );

		this.context.startActivity( intent );

		// Killing the process after startActivity ends the crashed instance while the new activity
		// launches.
		android.os.Process.killProcess( android.os.Process.myPid() );
		System.exit( 0 );
		
	}

}

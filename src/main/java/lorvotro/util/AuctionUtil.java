/*
 * Starts an auction sync and collects validation errors for an auction. syncAuction writes an
 * AuctionSyncDto holding the auth token and the current location from ParamContextSingleton to a
 * file, calls AuctionSync.initSync, and only then starts the AuctionSync service with the auction
 * id. getErrors merges basic-info and certification-parameter errors from the auction's stored
 * validity JSON with photo-angle errors from BikePhotoService. isCertificationCompleted treats an
 * empty list as complete.
 */
package lorvotro.util;

import android.content.Context;
import android.content.Intent;

import lorvotro.background.AuctionSync;
import lorvotro.db.Auction;
import lorvotro.dto.AuctionSyncDto;
import lorvotro.service.AuctionService;
import lorvotro.service.BikePhotoService;
import lorvotro.singleton.AuthTokenSingleton;
import lorvotro.singleton.ParamContextSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuctionUtil {
	
	public static void syncAuction( long auctionId, Context context, File objFile ) {
		
		ParamContextSingleton paramContext = ParamContextSingleton.getInstance();
		
		AuctionSyncDto auctionSyncDto = new AuctionSyncDto();
		auctionSyncDto.setAuthToken( AuthTokenSingleton.getInstance().getToken() );
		auctionSyncDto.setLatitude( paramContext.getLatitude() );
		auctionSyncDto.setLongitude( paramContext.getLongitude() );
		
		//EXPORT AuctionSyncDto
		ObjectSaveUtil.save( objFile, auctionSyncDto );
		
		//INITIALIZE AuctionSync
		AuctionSync.initSync( auctionId, context );
		
		//START AuctionSync SERVICE
		Intent intent = new Intent( context, AuctionSync.class );
		intent.putExtra( "auctionId", auctionId );
		
		context.startService( intent );
	}

	public static List< String > getErrors( Auction auction, Context context ) {

		long auctionId = auction.getId();
		BikePhotoService bpService = new BikePhotoService( context );



		List< String > errors= new ArrayList<>();



		try {

			// Expects an object with a basicInfoValidity.errors array and a certParamsValidity
			// array; all three sources are fetched before any error is added.
			JSONObject validityJobj = new JSONObject( auction.getValidityInfo() );



			JSONArray basicInfoErrors = validityJobj.getJSONObject( "basicInfoValidity" ).getJSONArray( "errors" );



			JSONArray certParamErrors = validityJobj.getJSONArray( "certParamsValidity" );



			List< String > photoAngleErrors = bpService.getErrors( auctionId );



			for ( int i = 0; i < basicInfoErrors.length(); i++ ) {

				errors.add( basicInfoErrors.getString( i ) );
			}

			for ( int i = 0; i < certParamErrors.length(); i++ ) {

				errors.add( certParamErrors.getString( i ) );
			}

			for ( String photoAngleError : photoAngleErrors ) {

				errors.add( photoAngleError );
			}
		}
		catch ( Exception e ) {

			// A parse failure or missing key adds the exception message, so the list is never
			// empty and certification never counts as complete; for example, malformed JSON gives
			// a one-element list.
			e.printStackTrace();
			errors.add( e.getMessage() );
		}



		return errors;
	}

	public static boolean isCertificationCompleted( Context context, long auctionId ) {

		AuctionService auctionService = new AuctionService( context );
		Auction auction = auctionService.get( auctionId );


		return getErrors( auction, context ).size() == 0;
	}
}

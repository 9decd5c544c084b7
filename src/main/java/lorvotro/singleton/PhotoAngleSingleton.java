/*
 * Caches every photo angle by id and, for one bike at a time, that bike's photos, so capture
 * screens can step to the next angle still lacking a photo file. getInstance builds the angle map
 * once, using the first context passed. The getNextPhotoAngle methods reload the bike's photos
 * whenever a different bike id arrives, and setPhotoPath updates the cached photo so later scans
 * see it. bikePhotos and bikePhotoAngleIds are filled in the same loop, so index i of one matches
 * index i of the other.
 */
package lorvotro.singleton;

import android.content.Context;

import lorvotro.db.BikePhoto;
import lorvotro.db.PhotoAngle;
import lorvotro.service.BikePhotoService;
import lorvotro.service.PhotoAngleService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoAngleSingleton {

	private static PhotoAngleSingleton instance;


	public static PhotoAngleSingleton getInstance( Context context ) {

		if ( instance == null ) {

			instance = new PhotoAngleSingleton();
			
			instance.paService = new PhotoAngleService( context );
			instance.bpService = new BikePhotoService( context );
			
			// Loaded only on first creation; angles added later are not seen by this instance.
			PhotoAngle[] photoAngles = instance.paService.getAll();
			
			instance.photoAngleMap = new HashMap<>();
			
			for( PhotoAngle pa : photoAngles ) {
				
				instance.photoAngleMap.put( pa.getId(), pa );
			}
		}

		return instance;
	}

	Context context;

	PhotoAngleService paService;

	BikePhotoService bpService;

	long bikeId;
	List< Long > bikePhotoAngleIds;
	BikePhoto[] bikePhotos;
	Map< Long, PhotoAngle > photoAngleMap;

	private PhotoAngleSingleton( ) {
	}
	
	public PhotoAngle getNextPhotoAngle( long bikeIdParam ) {
		
		if ( this.bikeId != bikeIdParam ) {
			
			resetPhotoAngles( bikeIdParam );
		}
		
		// Returns the angle of the bike's first photo, in the order the service returned them; an
		// empty photo list makes get(0) throw.
		PhotoAngle pa = photoAngleMap.get( bikePhotoAngleIds.get( 0 ) );
		
		return pa;
	}

	public PhotoAngle getNextPhotoAngle( long bikeIdParam, long currPhotoAngleId ) {

		if ( this.bikeId != bikeIdParam ) {

			resetPhotoAngles( bikeIdParam );
		}

		PhotoAngle pa = null;

		// This is -1 when the current angle is not among this bike's photos, and then null is
		// returned.
		int markerIndex = bikePhotoAngleIds.indexOf( currPhotoAngleId );

		// Check successive positions for an angle without an existing photo
		if ( markerIndex >= 0 ) {

			int nextIndex = getNextCircularIndex( markerIndex );

			// Walks forward circularly and stops on reaching the start, so the current angle
			// itself is never chosen; with four photos and the current one at index 2, indexes 3,
			// 0 and 1 are checked, and null results if all of them have existing files.
			while ( nextIndex != markerIndex ) {

				BikePhoto bp = bikePhotos[ nextIndex ];

				String photoPath = bp.getPhotoFilePath();

				// A photo counts as missing when its path is null, blank, or points to no file on
				// disk.
				if ( photoPath == null || photoPath.trim().isEmpty() || ! new File( photoPath ).exists() ) {

					pa = photoAngleMap.get( bikePhotoAngleIds.get( nextIndex ) );

					break;
				}

				nextIndex = getNextCircularIndex( nextIndex		);
			}
		}

		return pa;
	}

	/**
	 * Affects only the bike loaded last; an angle id not among its photos is ignored.
	 */
	public void setPhotoPath( long photoAngleId, String photoPath ) {
		
		int index = bikePhotoAngleIds.indexOf( photoAngleId );
		if ( index >= 0 ) {
			
			bikePhotos[ index ].setPhotoFilePath( photoPath );
		}
	}
	
	private void resetPhotoAngles( long bikeIdParam ) {
		
		bikeId = bikeIdParam;
		
		bikePhotos = bpService.getAll( bikeId );
		bikePhotoAngleIds = new ArrayList<>();
		
		for ( BikePhoto bp : bikePhotos ) {
			
			bikePhotoAngleIds.add( bp.getPhotoAngleId() );
		}
	 }
	
	private int getNextCircularIndex( int index ) {

		return ( index + 1 ) % bikePhotoAngleIds.size();
	}
}

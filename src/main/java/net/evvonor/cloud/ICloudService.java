/*
 * Declares the three cloud operations on maps: fetch one by local ID, list them, and upload
 * content under a local ID.
 */
package net.evvonor.cloud;

import net.evvonor.models.MapModel;

public interface ICloudService {
	void getMap (Integer localID);
	void getMapList ();
	void putMap (Integer localID, MapModel content);
}

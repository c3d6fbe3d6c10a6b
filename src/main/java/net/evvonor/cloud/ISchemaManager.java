/*
 * Declares revision storage for maps: store one from a MapModel, and check for, read as a stream
 * or delete one named by a ResourceModel, with booleans reporting success or presence.
 */
package net.evvonor.cloud;

import java.io.InputStream;

import net.evvonor.models.MapModel;
import net.evvonor.models.ResourceModel;

public interface ISchemaManager {
	public boolean deleteRevision (ResourceModel rm);
	public boolean storeRevision (MapModel map);
	public InputStream getRevision (ResourceModel rm);
	public boolean hasRevision (ResourceModel cmap);
}

/*
 * Map format contract: build a MapModel from a DOM document or a resource header, or write one to
 * a stream.
 */
package net.evvonor.file.formats;

import java.io.FileOutputStream;

import net.evvonor.models.MapModel;
import net.evvonor.models.ResourceModel;

import org.w3c.dom.Document;

public interface IFileFormat {
    public MapModel read(Document d);
    public void save(MapModel map,FileOutputStream fout);
    public MapModel readHeader(ResourceModel model);

}

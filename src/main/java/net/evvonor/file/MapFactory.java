package net.evvonor.file;

import java.io.FileOutputStream;
import java.io.IOException;

import net.evvonor.file.formats.Freemind;
import net.evvonor.file.formats.MindJetReader;
import net.evvonor.file.formats.MindJetWriter;
import net.evvonor.file.formats.XMindReader;
import net.evvonor.file.formats.XMindWriter;
import net.evvonor.models.MapModel;
import net.evvonor.models.ResourceModel;

import org.w3c.dom.Document;

public class MapFactory {
	private Freemind freemind;
	private MindJetReader mindjet;
	private XMindReader xmind;
	public MapFactory(){
		freemind = new Freemind();
		mindjet = new MindJetReader();
		xmind = new XMindReader();
	}
	public MapModel openMap(ResourceModel rModel){
		MapModel model = null;
		try{
			switch (rModel.getFileType()) {
			// FREEMIND falls into default, so any unlisted file type is opened as Freemind.
			case FREEMIND:
				// See below...
			default:
				model = freemind.openMap(rModel);
				break;
			case MINDJET_ZIP:
				// MINDJET_ZIP falls through to MINDJET_XML, so the archive is extracted first and
				// then read as XML.
				mindjet.extract(rModel);
			case MINDJET_XML:
				model = mindjet.openMap(rModel, false); 
				break;
			case XMIND:
				return xmind.openMap(rModel, false);
			case XMIND_ZIP:
				return xmind.openMap(rModel, false);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return model;
	}
	/**
	 * Only valid for FREEMIND and MINDJET_XML files; returns null for other formats.
	 */
	public MapModel getHeader(ResourceModel rModel){
		switch (rModel.getFileType()){
		case MINDJET_XML:
			try {
				return mindjet.openMap(rModel, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case FREEMIND:
			return freemind.getHeader(rModel);
		}
		return null;
	}
	/**
	 * readMap is only supported for FREEMIND.
	 */
	public MapModel readMap(Document mapDoc,boolean render,ResourceModel res){
		return freemind.readMap(mapDoc, render, res);
	}
	private static volatile boolean saved;
	private static volatile boolean error;
	public static boolean saveMap(final MapModel mapModel, FileOutputStream foStream){
		try {
			 switch (mapModel.resource.getFileType()) {
			 case FREEMIND:
				return Freemind.saveMap(mapModel, foStream);
			 case MINDJET_XML:
				 MindJetWriter mjw = new MindJetWriter();
					try {
						mjw.writeMap(mapModel, foStream);
						return true;
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						return false;
					}	
			 case MINDJET_ZIP:
				return false;
			 case XMIND:
			 case XMIND_ZIP:
				 // These static flags are shared by all callers, so XMind saves are run one at a
				 // time under the class lock.
				 synchronized (MapFactory.class) {
				 saved = false;
				 error = false;
				 Runnable saveTask = new Runnable(){
						public void run() {
							try {
								XMindWriter.packageMap(mapModel, foStream);
							} catch (Throwable e) {
								e.printStackTrace();
								error = true;
							}
							// Set only after the write attempt, whether or not it failed, so the
							// polling loop always ends.
							saved = true;
						}};
						// The XMind save runs on its own thread with a 64 KB stack; the caller
						// polls until it finishes.
						Thread saveThread = new Thread(null,saveTask,"1",1 << 16);
					saveThread.start();
					while(!saved){
						// Loop until thread is finished saving...
						try {
							Thread.sleep(25L);
						} catch (InterruptedException e) {
							// Keep waiting for the save to finish
						}
					}
					return !error; // return true if there wasn't an error
				 }
			 }
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally{
			try {
				foStream.getFD().sync();
			} catch (IOException e1) {
				// Quietly swallow the error
			}
			try {
				foStream.flush();
				foStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		return false;
	}
	/**
	 * After this, openMap and getHeader throw for Freemind and MindJet files.
	 */
	public void panic() {
		mindjet = null;
		freemind = null;
	}
}

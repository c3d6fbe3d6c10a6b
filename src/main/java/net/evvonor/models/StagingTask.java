/*
 * Collects a task's start, end, priority and progress as strings, plus free-form custom
 * attributes, and converts the standard ones into a TaskModel. Each setAttribute call replaces the
 * earlier value for its key.
 */
package net.evvonor.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.evvonor.App;

public class StagingTask {
	
	private static final String TAG = "StagingTask";
	
	public static enum Attribute {START,END,PRIORITY,PROGRESS}

	private HashMap<Attribute, ArrayList<String>> attributes = new HashMap<Attribute,ArrayList<String>>();
	private HashMap<String,String> customAttributes = new HashMap<String,String>();
	
	/**
	 * Custom attributes are kept by name, with a later value replacing an earlier one; toTaskModel
	 * does not read them.
	 */
	public void setCustomAttribute(String name, String value) {
		
		this.customAttributes.put(name, value);
		log(name,value);
	}
	
	public void setAttribute(Attribute attrib, String value) {

		log(attrib,value);
		this.addSingleAttribute(attrib, value);
	}

	public void setAttribute(Attribute attrib, Integer value) {

		log(attrib,value.toString());
		this.addSingleAttribute(attrib, value.toString());
	}

	public void setAttribute(Attribute attrib, Boolean value) {

		log(attrib,value.toString());
		this.addSingleAttribute(attrib, value.toString());
	}
	
	/**
	 * Each key holds a one-element list, so the last value set wins.
	 */
	private void addSingleAttribute(Attribute attribute, String value) {

		ArrayList<String> singleton = new ArrayList<String>();
		singleton.add(value);
		this.attributes.put(attribute, singleton);	
	}

	private String getAttribute(Attribute attribute) {

		return (!this.attributes.containsKey(attribute)) ? null : this.attributes.get(attribute).get(0); 
	}
	
	/**
	 * Every field is optional, and a missing attribute leaves the TaskModel's own value in place.
	 */
	public TaskModel toTaskModel() {
		
		TaskModel task = new TaskModel();

		String start = this.getAttribute(Attribute.START);
		
		if (start != null) {
			
			Date dStart = App.uglyDate(start);
			task.setStart(dStart);
		}
		
		String end = this.getAttribute(Attribute.END);
		if (end != null) {
			
			Date dEnd = App.uglyDate(end);
			task.setEnd(dEnd);
		}
		
		String progress = this.getAttribute(Attribute.PROGRESS);
		
		if (progress != null) {
			
			// Progress and priority must be decimal integer strings; any other text throws
			// NumberFormatException and ends the conversion.
			int iProgress = new Integer(progress);
			task.setProgress(iProgress);
		}

		String priority = this.getAttribute(Attribute.PRIORITY);
		
		if (priority != null) {
			
			int iPriority = new Integer(priority);
			task.setPriority(iPriority);
		}

		return task;
	}

	private void log(String name, String value) {
	}

	private void log(Attribute attribute,String value) {
	}
}

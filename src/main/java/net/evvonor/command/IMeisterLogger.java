package net.evvonor.command;

import net.evvonor.models.MapModel;

/** 
 * Logger response to a thread to log a Mindmeister API command
 */
public interface IMeisterLogger {

	/**
	 * Gives the logger the map its records belong to.
	 */
	public abstract void setMapModel(MapModel mapModel);

	/**
	 * @param me non null MeisterApi object to be logged
	 * @return the id of the log record created
	 */
	public abstract long log(MeisterApi me);
	
	/**
	 * @param update non null MeisterApiUpdate object to be logged
	 * @return the id of the log record created
	 */
	public abstract long logUpdate(MeisterApiUpdate update);

	/**
	 * Update and existing log record
	 * 
	 * @param me where the id is populated
	 * @return 0 = add 1 = update
	 */
	public abstract int update(MeisterApi me);

	/**
	 * Stops the logger's thread.
	 */
	public abstract void stop();

}

package net.evvonor.controllers;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import net.evvonor.command.BackgroundCommand;
import net.evvonor.command.CollapseCommand;
import net.evvonor.command.CommandModel;
import net.evvonor.command.CutCommand;
import net.evvonor.command.IMeisterCommand;
import net.evvonor.command.IMeisterLogger;
import net.evvonor.command.IRepeatCommand;
import net.evvonor.command.InsertCommand;
import net.evvonor.command.MeisterApi;
import net.evvonor.command.MeisterApiUpdate;
import net.evvonor.command.NoteCommand;
import net.evvonor.command.PasteCommand;
import net.evvonor.command.RemoveCommand;
import net.evvonor.command.RenameCommand;
import net.evvonor.command.SelectDockCommand;
import net.evvonor.command.SelectNodeCommand;
import net.evvonor.command.ShiftDownCommand;
import net.evvonor.command.ShiftUpCommand;
import net.evvonor.command.StyleCommand;
import net.evvonor.license.R;
import net.evvonor.models.NodeModel;
import net.evvonor.provider.MeisterHelper;

/**
 * These are various convenience methods for dealing with various types of Commands (begin, finished, log, merge, etc)
 * This class also contains the "dirty" state / redraw flags of the command queue
 */

public class CommandController {
	@SuppressWarnings("unused")
	private static final String TAG = "CommandController";
	
	private IMeisterLogger meisterLogger = null;
	private HashMap<String, Stack<Stack<CommandModel>>> history;

	// TODO: remove this after simplifying command flow
	private Stack<CommandModel> cTrans;

	private OperationController operationController;
	private boolean dirty;
	private boolean redraw;
	private boolean quickRedraw;
	
	// This is stored as a weak reference because you shouldn't be persisting a reference to context
	// for the entire application
	private final WeakReference<Context> weakContext;

    /**
     * 
     * @param operationController
     * @param context
     */
    public CommandController(OperationController operationController, Context context) {
    	this.operationController = operationController;
    	
    	history = new HashMap<String, Stack<Stack<CommandModel>>>();
    	// The "default" queue always exists, and getHistory creates any other queue on first use.
    	createQueue("default");
        cTrans = null;

        dirty = false;
        redraw = false;
        quickRedraw = false;
        
        weakContext = new WeakReference<Context>(context);
    }

	public IMeisterLogger getMeisterLogger() {
		return meisterLogger;
	}
	
	public void setMeisterLogger(IMeisterLogger meisterLogger) {
		this.stopMeister();
		this.meisterLogger = meisterLogger;
	}
	
	/**
	 * Used to stop meister, and clear outstanding updates
	 */
	public void stopMeister() {
		if(this.meisterLogger != null) 
			meisterLogger.stop();
	}
	
	/**
	 * forQueue is ignored; a transaction that is still open is closed by the no-argument
	 * finished(), so its commands go to the "default" queue.
	 */
	public void begin(String forQueue) {
    	if(this.inTransaction()) 
    		this.finished();
    	
    	cTrans = new Stack<CommandModel>();
    }
    
    public void begin() {
    	this.begin("default");
    }
    
    public void mergeQueue(String fromQueue, String toQueue) {
    	Stack<Stack<CommandModel>> from = getHistory(fromQueue);
    	Stack<Stack<CommandModel>> to = getHistory(toQueue);
    	
    	if(from.size() != 0) {
    		// Appends the from-queue's transactions after the to-queue's, so they are undone
    		// first, and then empties the from-queue.
    		to.addAll(from);
    		from.clear();
    	}
    }
    
    public void finished() {
    	this.finished("default");
    }
    
    public void finished(String forQueue) {
    	if(this.inTransaction()) {
    		// addUndo drops an empty transaction, so a begin/finished pair with no undoable
    		// command adds no history entry.
    		this.addUndo(forQueue, cTrans);
    		cTrans = null;
    	}
    	
        wrapUp();

    }
    
    public void clearQueue(String queueName) {
    	Stack<Stack<CommandModel>> cStack = this.getHistory(queueName);
    	cStack.clear();
    }
    
    /**
     * Runs the refresh calls that were held back during a transaction, once each, and resets their
     * flags.
     */
    private void wrapUp() {
        // redraw canvas
    	
    	//TODO: this needs to be more granular!
        if(dirty) {
        	operationController.dirty();
        	dirty = false;
        }
        if(redraw) {
        	operationController.redraw();
        	redraw = false;
        }
        
        if(quickRedraw) {
        	operationController.quickRedraw();
        	quickRedraw = false;
        }
    }
    
        
    public boolean inTransaction() {
    	return cTrans != null;
    }


    /**
     * Touches the current map model so that it is marked as changed
     */
    private void dirtyMap() {
    	if(operationController != null && operationController.getMapModel() != null) 
    		operationController.getMapModel().touch();
    }

    
    /**
     * 
     * @param command
     */
    public void execute(CommandModel command) {
    	// The command is committed before logging and undo recording, so a commit that throws
    	// leaves neither a log entry nor undo history.
    	command.commit(operationController);
    	
    	// used to log changes to the model (which are undoable)
    	if(command.undoable) {
    		dirtyMap();
    		
    		if(meisterLogger != null) {
    			
    			meisterLogger.setMapModel(operationController.getMapModel());
    			
    			if(command instanceof IMeisterCommand) {
    				// Nothing is logged until the map has a meisterId.
    				String mapId = operationController.getMapModel().meisterId ;
    				
    				if(mapId != null) {
    					ArrayList<MeisterApi> commands = new ArrayList<MeisterApi>();
    					IMeisterCommand mCommand = (IMeisterCommand)command;
    					
    					commands.add(mCommand.getMeisterCommand());
    					
    					ArrayList<MeisterApi> subCommands = mCommand.getSupportCommands();
    					if(subCommands != null)
    						commands.addAll(subCommands);
    					
    					for(MeisterApi apiCommand : commands) {
    						if(apiCommand != null) {
    							apiCommand.setMapId(mapId);
    									    						
    							// if log succeeds, get an identifier back -- this is the log ID
    							long id = meisterLogger.log(apiCommand);
    							apiCommand.setLogId(id);
    							
    							List<MeisterApiUpdate> updates = apiCommand.getUpdateListeners(); 
    							
    							if(updates != null) {
    								for(MeisterApiUpdate update : updates) {
    									update.setLogId(id);
    									meisterLogger.logUpdate(update);
    								}
    							}
    						}
    					}
    				}
    			}
    		}
    	}
    	
    	// if this command touches the model in the "dirty" sense, set the dirty flag and defer dirty operation until end of our command
    	if(command.isDirty) {
    		// Inside a transaction the refresh is delayed until finished(); outside one it runs at
    		// once.
    		if(inTransaction()) {
    			dirty = true;
    		} else {
    			operationController.dirty();
    		}
    	}
    	
    	// if this command touches the model in the "redraw" sense, set the redraw flag and defer redraw operation until end of our command
    	if(command.isRedraw) {
    		if(inTransaction()) {
    			redraw = true;
    		} else {
    			operationController.redraw();
    		}
    	}
    	
    	// if we don't represent multiple operations an undos list then our undos list contains only our command
    	if(command.undoable) {
    		if(!inTransaction()) {
    			Stack<CommandModel> single = new Stack<CommandModel>();
    			single.add(command); 
    			
    			this.addUndo(single);
    		} else if(inTransaction()){
    			cTrans.add(command);
    		} 
    	}

    	// if this command touches the model in the "quick redraw" sense, set the "quick redraw" flag and defer quick redraw operation until end of our command
    	if(command.isQuickRedraw) {
    		if(inTransaction()) {
    			quickRedraw = true;
    		} else {
    			operationController.quickRedraw();
    		}
    	}    	
    }
    
    public void addUndo(Stack<CommandModel> undo) {
    	this.addUndo("default", undo);
    }
    
    public void addUndo(String forQueue, Stack<CommandModel> undo) {
    	if(undo.size() != 0) {
    		Stack<Stack<CommandModel>> history = getHistory(forQueue);
    		history.add(undo);
    	}
    }
    
    private Stack<Stack<CommandModel>> createQueue(String queueName) {
    	history.put(queueName, new Stack<Stack<CommandModel>>());
    	return history.get(queueName);
    }
	
    public boolean canUndo() {
    	return canUndo("default");
    }
    
    public boolean canUndo(String forQueue) {
    	Stack<Stack<CommandModel>> history = this.getHistory(forQueue);
    	return !history.isEmpty();

    }

    public Stack<Stack<CommandModel>> getHistory(String forQueue) {
    	return (history.containsKey(forQueue) ? history.get(forQueue) : createQueue(forQueue));
    }

    /**
     * Returns the first command of the newest transaction, or null if there is none; any exception
     * is swallowed and also gives null.
     */
    public CommandModel lastAction(String forQueue) {
    	Stack<Stack<CommandModel>> history = this.getHistory(forQueue);
    	
    	try {
			if(!history.isEmpty()) {
			    Stack<CommandModel> cmStack = history.peek();
			    if(!cmStack.isEmpty())
			    	return cmStack.get(0);
			}
		} catch (Exception e) { }
    	return null;
    }
    
    public CommandModel lastAction() {
    	return lastAction("default");
    }
    
    public CommandModel repeat(String forQueue, NodeModel node) {
    	Stack<Stack<CommandModel>> history = this.getHistory(forQueue);
    	if(!history.isEmpty()) {      
            // get the last command
            Stack<CommandModel> lastList = history.peek();
            if(lastList != null && lastList.size() == 1) {
            	CommandModel last = lastList.get(0);
                if(last instanceof IRepeatCommand) {  
                	// The repeat goes through execute, so it is pushed as a new undo entry; the
                	// returned command is the original, not the copy.
                	CommandModel repeat = ((IRepeatCommand)last).copy(node);  
                	this.execute(repeat);
                    return last;
                }
            }
        }
        return null;
    }
    
    public CommandModel repeat(NodeModel node) {
    	return repeat("default", node); 
    }
    
    public CommandModel undo(String forQueue) {
    	// The map is marked changed before the history is checked, even when there is nothing to
    	// undo.
    	dirtyMap();
    	
    	Stack<Stack<CommandModel>> history = this.getHistory(forQueue);
    	
        // Closes an open transaction first so its commands are undone together with this call; it
        // is always stored in "default".
        if(this.inTransaction()) 
        	this.finished();
    	
        CommandModel last = null;
        
        if(!history.isEmpty()) {      
            // get the last command
            Stack<CommandModel> lastList = history.pop();
            if(lastList != null) {
                // Commands are rolled back newest first, the reverse of the order they were
                // executed in.
                while(!lastList.isEmpty()) {
                    last = lastList.pop();
                    last.rollback(operationController);
                    
                    if(last instanceof IMeisterCommand) {
                    	MeisterApi api = ((IMeisterCommand) last).getMeisterCommand();
                    	// getContext may return null after the context has been collected; that
                    	// value is passed as it is.
                    	if(api != null)
                    		MeisterHelper.deleteLog(api, this.getContext());
                    	// Support rows (child inserts of a pasted branch) go with the main row.
                    	ArrayList<MeisterApi> subCommands = ((IMeisterCommand) last).getSupportCommands();
                    	if(subCommands != null)
                    		for(MeisterApi sub : subCommands)
                    			MeisterHelper.deleteLog(sub, this.getContext());
                    }
                }
                operationController.dirty();
            }
        }
        return last;
    }
    
    public CommandModel undo() {
    	return undo("default");
    }
    
    /**
     * Return a string for action name description.  This will be used for the Undo menu item title
     * @param command
     * @param ctx
     * @return
     */
    public String commandName(CommandModel command, Context ctx) {
    	// A null command, meaning an empty history, gets the "nothing to undo" label.
    	if(command == null) 
    		return ctx.getResources().getString(R.string.undo_nothing);
    	
    	Class<? extends CommandModel> comClass = command.getClass();
		
		String name = null;
		if(comClass.equals(BackgroundCommand.class)) {
			name = ctx.getResources().getString(R.string.undo_background); 
		} else if(comClass.equals(CollapseCommand.class)) {
			name = ctx.getResources().getString(R.string.undo_collapse);
		} else if(comClass.equals(CutCommand.class)) {
			name = ctx.getResources().getString(R.string.undo_cut);
		} else if(comClass.equals(PasteCommand.class)) {
			name = ctx.getResources().getString(R.string.undo_paste);
		} else if(comClass.equals(InsertCommand.class)) {
			name = ctx.getResources().getString(R.string.undo_insert);
		} else if(comClass.equals(NoteCommand.class)) {
			name = ctx.getResources().getString(R.string.undo_note);
		} else if(comClass.equals(RemoveCommand.class)) {
			name = ctx.getResources().getString(R.string.undo_remove);
		} else if(comClass.equals(RenameCommand.class)) {
			name = ctx.getResources().getString(R.string.undo_rename);
		} else if(comClass.equals(SelectDockCommand.class)) {
			name = ctx.getResources().getString(R.string.undo_select_dock);
		} else  if(comClass.equals(SelectNodeCommand.class)) {
			name = ctx.getResources().getString(R.string.undo_select_node);
		} else  if(comClass.equals(ShiftDownCommand.class)) {
			name = ctx.getResources().getString(R.string.undo_move_down);
		} else if(comClass.equals(ShiftUpCommand.class)) {
			name = ctx.getResources().getString(R.string.undo_move_up);
		} else if(comClass.equals(StyleCommand.class)) {
			name = ctx.getResources().getString(R.string.undo_style);
		} else 
			name = "Undo";

		return name;
    }

    private Context getContext() {
    	return weakContext.get();
    }
    
	public void onUpdate(MeisterApi command) {
		// Throws if no logger has been set.
		meisterLogger.update(command);
	} 	
	
}

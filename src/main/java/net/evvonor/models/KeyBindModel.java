/*
 * Parses "code:modifier" text, so "62:shift" gives keyCode 62 with shift set; a non-numeric or
 * empty code gives -1, and the modifier, checked without case, is read only when a code part is
 * present.
 */
package net.evvonor.models;

public class KeyBindModel
	{
	public boolean shift;
	public boolean alt;
	public int keyCode;
	public KeyBindModel(String string)
		{
		String[] parts = string.split(":");
		this.shift = false;
		this.alt=false;
		this.keyCode=-1;
		if(parts.length>0 && parts[0].length()>0)
			{

				try{
					this.keyCode=new Integer(parts[0]);
					}
				catch(NumberFormatException nfe){this.keyCode=-1;}
			
						
						
				if(parts.length>1)
					{
					String mod = parts[1];
					if(mod.toLowerCase().equals("shift")){ this.shift = true; }
					if(mod.toLowerCase().equals("alt")){ this.alt = true; }
					}
			}
		}
	}

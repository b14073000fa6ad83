/*
 * Pairs an Applitools RectangleSize with a set of labels. addLables merges new labels into the
 * set, and toString shows only the size.
 */
package Utils;

import com.applitools.eyes.RectangleSize;

import java.util.HashSet;

/**
 * View port representation class. 
 */
public class ViewPort implements Lableable
{
	private RectangleSize rectSize;
	HashSet<String> lables = new HashSet<String>();
	
	public ViewPort(RectangleSize rectSize)
	{
		this.rectSize = rectSize;
	}

	@Override
	public void addLables(HashSet<String> lables) {
		this.lables.addAll(lables);
	}

	@Override
	public HashSet<String> getLables() {
		// Returns the live set, so changes a caller makes to it change this object's labels.
		return lables;
	}
	
	public RectangleSize getRectangleSize()
	{
		return rectSize;
	}
	
	@Override
	public String toString()
	{
		return getRectangleSize().toString();
	}
}

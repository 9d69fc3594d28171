/*
 * A serializable clickable area given by two corner coordinates, with a value number, a link
 * string and an int that chooses between them. The class only stores these; it checks none of
 * them.
 */
package Garvezo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class HotSpot implements Serializable {

	private int x1 = 0;
	private int	x2 = 0;
	private int	y1 = 0;
	private int	y2 = 0;
    void readObject(ObjectInputStream ois)
    	throws ClassNotFoundException, IOException {
    	ois.defaultReadObject();
    }
    void writeObject(ObjectOutputStream oos)
    	throws IOException {
    	oos.defaultWriteObject();
    }

	/**
	 * This is the selector between valNum and link. Its meaning is set by the code that reads it.
	 */
	private int valueOrLink	= 0;

	private int	valNum	= 0;
	/**
	 * Starts empty rather than null, so getLink never returns null unless null is set.
	 */
	private String link	= "";

	public void setX1(int newX1) {
		x1 = newX1;
	}

	public int getX1() {
		return x1;
	}

	public void setX2(int newX2) {
		x2 = newX2;
	}

	public int getX2() {
		return x2;
	}

	public void setY1(int newY1) {
		y1 = newY1;
	}

	public int getY1() {
		return y1;
	}

	public void setY2(int newY2) {
		y2 = newY2;
	}

	public int getY2() {
		return y2;
	}

	public void setValueOrLink (int newValueOrLink) {
		valueOrLink = newValueOrLink;
	}

	public int getValueOrLink() {
		return valueOrLink;
	}

	public void setValNum(int newValNum) {
		valNum = newValNum;
	}

	public int getValNum() {
		return valNum;
	}

	public void setLink(String newLink) {
		link = newLink;
	}

	public String getLink() {
		return link;
	}
}

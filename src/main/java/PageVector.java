import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.solrono.doc.Scanner;

/**
 * Represents a single page in current document as a vector.
 *
 */
public class PageVector extends Vector
{
	/**
	 * Returns the number of elements on the page followed by a space.
	 */
	@Override
	public String toString() {
		// A page holding three elements gives "3 "; the element contents never appear.
		return size() + " ";
	}

	/**
	 * Reading the page from a scanner; does nothing.
	 */
	public void fromString(Scanner scanner) {
	}

	/**
	 * Writing the page to a binary stream; does nothing.
	 */
	public void write(DataOutputStream out) throws IOException {
	}
	
	/**
	 * Reading the page from a binary stream; does nothing.
	 */
	public void read(DataInputStream in) throws IOException {
	}
}

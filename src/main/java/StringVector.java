import java.util.Vector;

/**
 * A list of message strings.
 */
public class StringVector extends Vector<String> {
}

/*
 * Converts state machine graphs to and from XStream XML and builds fresh graphs for the editor.
 * Both conversion directions build a new XStream through createStateMachineXStream, so writing and
 * reading use the same type permissions, omitted fields and converters. fromStateMachineXml calls
 * init on the result before returning it. getBiggestGeneratedId scans a graph's end and terminate
 * nodes for their numeric suffixes.
 */
package hu.pridatra.webdp.model.statemachine;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class StateMachineEditorUtil {

	private StateMachineEditorUtil() {
	}

	/**
	 * A null object gives null instead of an XML string, so callers can pass an unset structure
	 * straight through.
	 */
	public static <T> String toStateMachineXml(T object) {
		if (object != null) {
			return createStateMachineXStream().toXML(object);
		}
		return null;
	}

	public static StateMachine fromStateMachineXml(String data) {
		if (data != null) {
			// The cast assumes the XML root is a StateMachine; any other permitted root type fails
			// here with a ClassCastException, after XStream has already built it.
			StateMachine stateMachine = (StateMachine) createStateMachineXStream().fromXML(data);
			stateMachine.init();
			return stateMachine;
		}
		return null;
	}

	private static XStream createStateMachineXStream() {
		XStream xStream = new XStream();
		// Allows nothing at first, then only null, primitives, arrays, collections, maps, the
		// listed value types and anything under hu.pridatra.webdp. Any other type in the XML makes
		// XStream refuse to build the object.
		xStream.addPermission(NoTypePermission.NONE);
		xStream.addPermission(NullPermission.NULL);
		xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xStream.addPermission(ArrayTypePermission.ARRAYS);
		xStream.allowTypeHierarchy(Collection.class);
		xStream.allowTypeHierarchy(Map.class);
		xStream.allowTypes(new Class[] { String.class, BigDecimal.class, BigInteger.class, Date.class });
		xStream.allowTypesByWildcard(new String[] { "hu.pridatra.webdp.**" });
		// The nameUniv field of StateMachineState is neither written nor read, so it never appears
		// in the stored XML.
		xStream.omitField(StateMachineState.class, "nameUniv");
		xStream.registerConverter(new BusinessConfigurationConverter());
		return xStream;
	}

	/**
	 * Returns 0 when the graph has no final or terminate nodes; for END2, TERMINATE5 and a normal
	 * state it returns 5. Other node kinds count as 0, so a negative generated id never wins.
	 */
	public static int getBiggestGeneratedId(StateMachine structure) {
		int biggestId = 0;
		for (StateMachineNode node : structure.getOwnNodes()) {
			int generatedId = 0;
			if (node instanceof StateMachineFinalNode) {
				generatedId = ((StateMachineFinalNode) node).getGeneratedId();
			}
			if (node instanceof StateMachineTerminateNode) {
				generatedId = ((StateMachineTerminateNode) node).getGeneratedId();
			}
			if (generatedId > biggestId) {
				biggestId = generatedId;
			}
		}
		return biggestId;
	}

	public static StateMachine createInitialStateMachine() {
		StateMachine stateMachineStructure = new StateMachine();
		StateMachineInitialNode initialNode = new StateMachineInitialNode();
		// These coordinates equal StateMachineInitialNode.START_POS_X and START_POS_Y, which its
		// constructor already sets.
		initialNode.setPosX(new BigDecimal("0.0825"));
		initialNode.setPosY(new BigDecimal("0.0625"));
		stateMachineStructure.addNode(initialNode);
		return stateMachineStructure;
	}

}

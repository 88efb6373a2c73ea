/*
 * Refers to an ECU value by name, optionally with one or two numeric indices, and reads it through
 * the owning controller. The constructor parses indices out of the name and tries to resolve it at
 * once. resolve() keeps retrying until the controller returns a match, then caches the result.
 * getValue() reads the cached element, either as a scalar or at the parsed indices.
 */
package com.elleren.expression;

import com.elleren.ecu.provider.ConstantRegistry;
import com.elleren.ecu.Controller;
import com.elleren.ecu.config.DataElement;
import com.elleren.ecu.config.Trackable;

import java.util.ArrayList;
import java.util.List;

public class VariableRef {
    /**
     * Cast to Controller whenever resolution is attempted, so the owner must be a Controller.
     */
    private final Evaluable owner;
    private ArrayList<Integer> indices;
    private final DataElement type;
    private String name;
    private Trackable resolved;

    public VariableRef(String name, DataElement type, Evaluable owner) {
        this.type = type;
        this.owner = owner;

        // Split the name into the name and array indices.
        String[] splits = name.split("[\\[\\]]");
        if (splits.length > 0) {
            this.name = splits[0];
        } else {
            this.name = name;
        }
        // For example, "table[3][5]" splits into "table", "3", "" and "5"; the empty part fails
        // parsing and is skipped, leaving indices 3 and 5. A name without brackets leaves indices
        // null.
        if (splits.length > 1) {
            indices = new ArrayList<Integer>();
            for (int i = 1; i < splits.length; i++) {
                try {
                    indices.add(Integer.parseInt(splits[i]));
                } catch (NumberFormatException ex) {
                    // Non-numeric index parts are skipped.
                }
            }
            indices.trimToSize();
        }
        resolve();
    }

    public Trackable resolve() {
        if (resolved == null) {
            String referencedName = ConstantRegistry.qualifiedName((Controller) owner, name);
            Controller controller = (Controller) owner;
            ConstantRegistry.ecuNameOf(referencedName);
            // TODO: What if missing?
            resolved = controller.resolveVariable(ConstantRegistry.channelNameOf(referencedName), type);
            // A failed lookup leaves resolved null and keeps the name, so the next resolve or
            // getValue call tries again.
            if (resolved != null) {
                // It will now resolve. Can free the name.
                name = null;
            }
        }
        return resolved;
    }

    public List<Integer> getIndices() {
        return indices;
    }

    public float getValue() {
        resolve();
        float retval = 0;
        if (resolved != null) {
            // Check for array
            if (indices == null) {
                retval = ((DataElement) resolved).getValue();
            } else {
                // A single index passes 0 as the second index. Any other count, including an empty
                // list left when every index part was non-numeric, reads the plain value.
                switch (indices.size()) {
                    case 1:
                        retval = ((DataElement) resolved).getValueAt(indices.get(0), 0);
                        break;
                    case 2:
                        retval = ((DataElement) resolved).getValueAt(indices.get(0), indices.get(1));
                        break;
                    default:
                        retval = ((DataElement) resolved).getValue();
                        break;
                }
            }
        }

        return retval;
    }
}

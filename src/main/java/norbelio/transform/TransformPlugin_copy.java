package norbelio.transform;

import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;

/**
 * This plug-in does a straight copy from input to output
 */
public class TransformPlugin_copy implements TransformPlugin {
    @Override
	public String transform(XNodes def, TransformParams files) throws TransformException {
        try {
        	// Spit out one copy of the input per output, at least two
        	XNodes outputs = def.getNodes("./output");
        	// Fewer than two output elements still produce two outputs.
        	int numOutputs = outputs.getNumNodes();
        	if (numOutputs < 2) {
        		numOutputs = 2;
        	}
        	files.outputs = new TransformData[numOutputs];
        	for(int i = 0; i<numOutputs; i++) {
        		// Every output refers to the same input object rather than a separate copy.
        		files.outputs[i] = files.inputs[0];
        	}
            return "done";
        }
        catch(XDataException e) {
            throw new TransformException("<literal> error: " + e.toString());
        }
	}
}

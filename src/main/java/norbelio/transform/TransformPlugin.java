package norbelio.transform;

import com.evnoria.data.XNodes;

/**
 * One step type of a transform batch. TransformBatchRun picks the implementation by the step's
 * &lt;type&gt; (or loads a class of that name, which then needs a public no-argument
 * constructor), hands it the step definition and the step's data, and records the status it
 * returns.
 */
public interface TransformPlugin {

	/**
	 * Run this step.
	 *
	 * @param def the cursor positioned on the step's definition element
	 * @param files the step's input data; the plugin fills in (or replaces) the outputs and any
	 *        inputs to be retried
	 * @return "done", "partial", "failed" or "retry"
	 * @throws TransformException
	 */
	String transform(XNodes def, TransformParams files) throws TransformException;
}

package norbelio.transform;

/**
 * The data passed to and from a TransformPlugin for one step: the data read from the step's
 * input files, the outputs the plugin produces, and the data to be rerun by a retry version.
 * A plugin may replace any of the arrays.
 */
public class TransformParams {

	/** The step's inputs, in the order of its &lt;input&gt; elements. */
	public TransformData[] inputs;

	/** The step's outputs; a null entry writes no file. */
	public TransformData[] outputs;

	/** Inputs for a retry run, written up to the first null entry. */
	public TransformData[] retryInputs;

	/**
	 * All three arrays start null until the batch or the plugin fills them.
	 */
	public TransformParams() {
	}
}

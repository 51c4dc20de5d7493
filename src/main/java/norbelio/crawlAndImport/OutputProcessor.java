package norbelio.crawlAndImport;

import java.io.PrintWriter;
import java.util.Vector;

/**
 * An abstract object that processes various Node objects and
 * generates output files for them.
 */
public abstract class OutputProcessor
{

	/*
	 * The mode options we are running.
	 * The actual modes are set by the specific implementation.
	 */
	private StdPageProcessor.GenerateMode _mode;
	
	
	/**
	 * Track when we are at the start of a section, so we can see what
	 * has changed when we get new content
	 */
	private boolean _atStartOfSection = true;
	
	/**
	 * Not all generators will need this method, but we need to track if
	 * we are currently in a title tag.
	 */
	private boolean _inTitleTag = false;
	
	/**
	 * Not all generators will need this method, as they might store the title
	 * somewhere else. However we need to track the title as we process it.
	 */
	private String _title = "";
	

	/**
	 * The indentation for the current node being generated.
	 */
	private int _depth;
	
	/**
	 * True while content goes into a tableGrid held in the root grid's current cell, rather than
	 * into the top of the stack.
	 */
	private boolean _sectionUsesMulticolumnTable = false;
	
	/**
	 * A stack of the output nodes. New content is added to the container
	 * on the top of the stack; the bottom entry is the root grid.
	 */
	Vector<OutputNodeContainer> outputStack = new Vector<OutputNodeContainer>();

	
	/**
	 * Construct an OutputProcessor object.
	 * <p>
	 * @param mode The generate mode we are running in
	 */
	public OutputProcessor(StdPageProcessor.GenerateMode mode)
	{
		// The stack always keeps this root grid at the bottom; stackPop refuses to remove it.
		this._mode = mode;
		
		// Create the root node, to which all nodes are added.
		OutputNode_grid topTable = new OutputNode_grid("root", false);
		stackPush(topTable);
	}
	
	public StdPageProcessor.GenerateMode getMode()
	{
		return _mode;
	}

	/**
	 * Indicate that following text is part of a title or normal body text.
	 * 
	 * @param value
	 */
	public void setInTitleTag(boolean value) {
		_inTitleTag = value;
	}
	
	public boolean getInTitleTag() {
		return _inTitleTag;
	}
	
	
	public void addToTitle(String s) {
		_title += s;
	}
	
	public String getTitle() {
		return _title;
	}
	
	public abstract void finishUp(PageProcessor pageProc) throws CaiException;

	public void generateChildren(Node nd) throws CaiException
	{

		if(nd instanceof ElementNode) {
			ElementNode element = (ElementNode) nd;
			for(Node child : element.getChildren()) {
	
				// We can have ignored nodes after an initial pass
				if(child.getIgnoreNode()) continue;
	
				// Call the node generator to tranform an element from the DOM
				// to our format
				_depth++;
				// Generators depend on the mode. An element without one is still recursed into,
				// but a non-element without one is dropped.
				NodeCodeGenerator ncg = child.getNodeCodeGenerator(getMode());
				if(ncg == null) {
					if(child instanceof ElementNode) {
						// No code generator for this element node.
						// We can still try to recurse into it to process the children.
						generateChildren(child);
					}
				} else {
					ncg.generate(this, child);
				}
				_depth--;
			}
		}
	}
	
		
	/**
	 * Return an indentation for the current node being generated.
	 * <p>
	 * @return The indent for the current node.
	 */
	public String indent()
	{
		String s = "";
		for(int i = 0; i < _depth; i++) {
			s += "  ";
		}
		return s;
	}
	
	public int get_depth() {
		return _depth;
	}
	

	/**
	 * Add an Output node to the current parent node
	 * <p>
	 * The parent node is on the top of the stack.
	 * @param outputNodeProcessor
	 * @throws CaiException
	 */
	public void addToOutput(OutputNodeProcessor outputNodeProcessor) throws CaiException {
		
		addToOutput(outputNodeProcessor, false);
	}
	
	public void addToOutput(OutputNodeProcessor outputProcessor, boolean isBullet) throws CaiException
	{
		
		// If we are at the start of a new section, see what type of
		// section we are dealing with.
		if (_atStartOfSection) {
			// Must run before the title check below, so a new section moves the output position
			// even when the text goes into the title.
			checkTypeOfNewSection(isBullet);
		}
		
		
		// Text inside a title tag goes into _title rather than into the layout, and it still ends
		// the section start.
		if (outputProcessor instanceof OutputNode_richText && getInTitleTag()) {
			OutputNode_richText string = (OutputNode_richText) outputProcessor;
			addToTitle(string.getValue());
			_atStartOfSection = false;
			return;
		}
		
		
		// Multi-column sections go into the table held in the root grid's current cell
		if (_sectionUsesMulticolumnTable) {
			
			
			
			// Both casts assume the root's current cell holds the tableGrid. checkTypeOfNewSection
			// sets this up only when the root is the top of the stack as the table is pushed.
			OutputNode_grid rootGrid = (OutputNode_grid) stackRoot();
			
			OutputNode_gridCell rootCell = rootGrid.currentCell();
			OutputNode_grid tableGrid = (OutputNode_grid) rootCell.getContent();
			
			
			if (isBullet) {
				if (_atStartOfSection) {
					// First bullet of the section: size the bullet column on the
					// first row, then move to the text column
					if (tableGrid.getCurrentRow() == 0) {
						OutputNode_gridCell currentCell = tableGrid.currentCell();
						// The column widths are set only on row 0, so they apply to the whole
						// table column. Later rows reuse them.
						currentCell.setWidth("20");
					}
					tableGrid.nextColumn();
					tableGrid.currentCell().setValign("top");
				} else {
					// Further bullet in the section: move on two columns,
					// sizing the spacer column on the first row
					tableGrid.nextColumn();
					
					if (tableGrid.getCurrentRow() == 0) {
						OutputNode_gridCell currentCell = tableGrid.currentCell();
						currentCell.setWidth("30");
					}
					tableGrid.nextColumn();
				}
			}
			
			OutputNode_gridCell tableCell = tableGrid.currentCell();
			OutputNode_grid cellGrid = (OutputNode_grid) tableCell.getContent();
			// Each table cell gets a horizontally expanding grid, so content that cannot merge
			// goes into the next column rather than a new row.
			if (cellGrid == null) {
				cellGrid = new OutputNode_grid("cellGrid", true);
				tableCell.setContent(cellGrid);
			}
			
			
			if (cellGrid.canAppend(outputProcessor)) {
				
				
				cellGrid.append(outputProcessor);
			} else {
				cellGrid.nextColumn();
				cellGrid.setContent(outputProcessor);
			}
			
			// After a bullet's text, the cursor is two columns further on, leaving the spacer cell
			// empty with width 10.
			if (isBullet) {
				// Move past a spacer column, sized on the first row
				tableGrid.nextColumn();
				
				if (tableGrid.getCurrentRow() == 0) {
					OutputNode_gridCell currentCell = tableGrid.currentCell();
					currentCell.setWidth("10");
				}
				tableGrid.nextColumn();
			}
			
		} else {
	
			// Single column: add to the container on top of the stack
			OutputNodeContainer rootGrid = stackTop();
			if (rootGrid.canAppend(outputProcessor)) {
				rootGrid.append(outputProcessor);
			} else {
				// Content that cannot merge moves the container on; for the vertical root grid
				// this starts a new row.
				rootGrid.next();
				rootGrid.setContent(outputProcessor);
			}
		}
		
		
		// Once we have added something to the section, we are no longer
		// at the start of a new section.
		_atStartOfSection = false;
	}
	

	/**
	 * Add a layout for the final node (e.g. a page break or a line).
	 * 
	 * @param finalNode
	 */
	public void addNiceEnding(OutputNodeProcessor finalNode) {
		
		// Assumes the top of the stack is a grid. Rows sized 20 go before and after the final
		// node.
		OutputNode_grid rootGrid = (OutputNode_grid) stackTop();
		
		
		// Create the space between this node and the previous node.
		rootGrid.next();
		rootGrid.currentCell().setHeight("20");
		
		// Add the content
		rootGrid.next();
		rootGrid.setContent(finalNode);
		
		// Create the space between this node and the next node.
		rootGrid.next();
		rootGrid.currentCell().setHeight("20");
		

	}
	
	

	public void finishPreviousSection() {
		// When we finish a section, we are automatically at a new section.
		if (!_atStartOfSection) {
			_atStartOfSection = true;
		}
	}

	
	public void justAddedToSection() {
		_atStartOfSection = false;
	}

	

	
	/**
	 * Work out which type a new section is (single or multi column),
	 * and move the output position to where the new section starts.
	 * @throws CaiException if the output stack cannot be popped
	 */
	private void checkTypeOfNewSection(boolean isBullet) throws CaiException {
		
		
		boolean newSectionRequiresMultipleColumns = isBullet;
		boolean previousSectionUsedMultipleColumns = _sectionUsesMulticolumnTable;
		
		if (newSectionRequiresMultipleColumns) {
			
			// This will require a multicolumn table.
			if (previousSectionUsedMultipleColumns) {

				// The previous section was a multicolumn table, so continue to
				// use a table for this one
				OutputNode_grid tableGrid = (OutputNode_grid) stackTop();	// The table grid if we already have a table
				// A continuing bullet section starts a new row of the same table, so its column
				// widths line up with row 0.
				tableGrid.nextRow();
				_sectionUsesMulticolumnTable = true;
			} else {
				// The table is placed after a spacer row of height 20 and then pushed, so later
				// sections find it on top of the stack.
				OutputNode_grid parentGrid = (OutputNode_grid) stackTop();	// The parent grid to hold a table
				parentGrid.next();
				parentGrid.currentCell().setHeight("20");
				parentGrid.next();

				// Insert a new node into the parent grid and add a new table
				OutputNode_grid tableGrid = new OutputNode_grid("tableGrid", false);	// Create new table (grid)
				tableGrid.setWidth("600");
				parentGrid.setContent(tableGrid);							// Add the new table
				stackPush(tableGrid);										// Make it the current top 
				
				_sectionUsesMulticolumnTable = true;
			}
			
		} else {
			// No Multiple columns required. This has one column only.
			if (previousSectionUsedMultipleColumns) {
				// Pop the previous section, as it has completed
				stackPop();
				
				// Start the new section in the next row (rather than the current row)
				OutputNode_grid parentGrid = (OutputNode_grid) stackTop();
				parentGrid.next();
				parentGrid.currentCell().setHeight("20");
				// Two next() calls leave one 20-high spacer row between the table and the
				// following content.
				parentGrid.next();
				_sectionUsesMulticolumnTable = false;
				
			} else {
				// Lets continue with out current grid
				OutputNodeContainer currentGrid = stackTop();
				// A plain section continuing from a plain one just moves to the next position,
				// with no spacer.
				currentGrid.next();
				
				
				_sectionUsesMulticolumnTable = false;
			}
		} 

	}
	
	private void stackPush(OutputNodeContainer on) {
		outputStack.add(on);
	}
	
	/**
	 * Pop the top node off from the stack. The previous node in the
	 * stack will become the new top object.
	 * @throws CaiException if only the root node is left
	 */
	private void stackPop() throws CaiException {
		int size = outputStack.size();
		if (size <= 1) {
			throw new CaiException("Must not pop last node off stack");
		}
		outputStack.remove(size-1);
	}
	
	private OutputNodeContainer stackTop() {
		return outputStack.lastElement();
	}
	
	private OutputNodeContainer stackRoot() {
		// Index 0 always holds the root grid created in the constructor.
		return outputStack.elementAt(0);
	}

	public abstract void saveSection(OutputTable ot);

	public abstract PrintWriter getHtmlWriter();


}

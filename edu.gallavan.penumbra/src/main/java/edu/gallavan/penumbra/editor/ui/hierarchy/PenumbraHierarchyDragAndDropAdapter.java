/*
 * Handles drops in the Penumbra type hierarchy tree by rewriting the dragged type's source.
 * Dropping a class on a class or an interface on an interface sets its extends clause, dropping a
 * class on an interface adds to its implements list, and dropping on empty space strips its
 * supertype clauses. drop picks the case from the two types' kinds, and the extend, implement and
 * reset methods pass names to specifiyClass or specifiyInterface. Those scan the compilation unit
 * with a JDT token scanner, splice text into a working copy's buffer and commit it. Afterwards
 * drop organizes imports in the dragged type's editor and saves it.
 */
package edu.gallavan.penumbra.editor.ui.hierarchy;

import static edu.gallavan.penumbra.ui.hierarchy.PenumbraHierarchyDragAndDropAdapter.openEditor;
import static edu.gallavan.penumbra.ui.hierarchy.PenumbraHierarchyDragAndDropAdapter.typeReferenceEnd;

import edu.gallavan.penumbra.ui.hierarchy.PenumbraHierarchyView;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.compiler.IScanner;
import org.eclipse.jdt.core.compiler.ITerminalSymbols;
import org.eclipse.jdt.core.compiler.InvalidInputException;
import org.eclipse.jdt.internal.core.CompilationUnit;
import org.eclipse.jdt.internal.core.SourceType;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.jdt.internal.ui.packageview.SelectionTransferDropAdapter;
import org.eclipse.jdt.internal.ui.util.OpenTypeHierarchyUtil;
import org.eclipse.jdt.internal.ui.util.SelectionUtil;
import org.eclipse.jdt.ui.actions.OrganizeImportsAction;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.IWorkbenchPage;

public class PenumbraHierarchyDragAndDropAdapter extends SelectionTransferDropAdapter {
	/**
	 * Link is offered when the pointer is over no tree item but the selection resolves to a Java
	 * element; see determineOperation.
	 */
	private static final int OPERATION = DND.DROP_LINK;

	/**
	 * The view whose workbench page drop saves editors on and opens the dragged type's editor in.
	 */
	private PenumbraHierarchyView fTypeHierarchyViewPart;

	/**
	 * Returns the first candidate OpenTypeHierarchyUtil gives for the selection's single element,
	 * or null when there is no single element or no candidate.
	 */
	private static IJavaElement getInputElement(ISelection selection) {
		Object elem = SelectionUtil.getSingleElement(selection);
		if (elem == null) {
			return null;
		}

		IJavaElement[] candidates = OpenTypeHierarchyUtil.getCandidates(elem);
		if (candidates != null && candidates.length > 0) {
			return candidates[0];
		}
		return null;
	}

	public PenumbraHierarchyDragAndDropAdapter(
			PenumbraHierarchyView viewPart, AbstractTreeViewer viewer) {

		super(viewer);
		fTypeHierarchyViewPart = viewPart;
	}

	/**
	 * target is the tree item under the pointer, or null for empty space; event is never read, and
	 * performDrop passes null.
	 */
	public void drop(Object target, DropTargetEvent event) {
		// The page of this hierarchy view, where the drop lands.
		IWorkbenchPage page = fTypeHierarchyViewPart.getSite().getPage();
		// Saves every dirty editor without prompting, so the files rewritten below start from what
		// the editors show.
		if(page != null)
			page.saveAllEditors(false);
		
		// The dragged element is the first of the drag's selection; only a SourceType leads to any
		// edit.
		Object source = ((StructuredSelection)getSelection()).getFirstElement();
		
		try {
			if (source instanceof SourceType) {
				SourceType sourceType = (SourceType) source;
				if (target == null) {
					if(sourceType.isInterface())
						resetInterface(sourceType);
					else if(sourceType.isClass()) {
						resetClass(sourceType);
					}
				}
				else {
					// Pairs not matched below, such as an interface dropped on a class, change
					// nothing, though the editor step still runs.
					IType targetType = (IType) target;
					if (sourceType.isInterface() && targetType.isInterface()) {
						extendInterface(target);
					} else if (sourceType.isClass() && targetType.isClass()) {
						extendClass(target);
					} else if (sourceType.isClass() && targetType.isInterface()) {
						String[] currentInterfaces = sourceType.getSuperInterfaceNames();

						// Names as written in the source's implements clause are compared with the
						// target's simple name; a match returns from drop at once, skipping the
						// editor step.
						for(int i = 0; i < currentInterfaces.length; i++) {
							if(currentInterfaces[i].equals(targetType.getElementName()))
								return;
						}
						// The current count tells specifiyInterface whether an existing list must
						// be kept after the new name.
						implementInterface(target, currentInterfaces.length);
					}
				}
			}
			
		} catch (JavaModelException e) {
			// A model failure is only printed; the editor step below still runs.
			e.printStackTrace();
		}

		// This acts on the dragged type's own editor, opened if need be. It reopens it on its own
		// input, organizes imports for the new supertype name, then saves. Nothing was edited when
		// no source type was dragged.
		if (!(source instanceof SourceType))
			return;
		IEditorPart editor = openEditor(page, (SourceType) source);
		if (editor == null)
			return;
		page.reuseEditor((IReusableEditor)editor, editor.getEditorInput());
		OrganizeImportsAction oia = new OrganizeImportsAction((JavaEditor)editor);
		oia.run();
		
		// Saving writes what organize imports added; the clause itself was already committed
		// through the working copy.
		editor.doSave(new NullProgressMonitor());
	}

	/**
	 * Sets the dragged interface's extends clause to target. Nothing happens unless both are
	 * source types, or when both have the same readable name, as when a type is dropped on itself.
	 * Errors are printed, not thrown.
	 */
	public void extendInterface(Object target) {
		Object source = ((StructuredSelection)getSelection()).getFirstElement();
		if(source instanceof SourceType && target instanceof SourceType) {
			if(((SourceType)source).readableName().equals(((SourceType)target).readableName()))
				return;
			
			ICompilationUnit javaFile = ((SourceType)source).getCompilationUnit();
			try {
				specifiyClass(((SourceType)source).getElementName(), ITerminalSymbols.TokenNameinterface, ((SourceType)target).readableName(), new NullProgressMonitor(), javaFile);
			} catch (JavaModelException e) {
				e.printStackTrace();
			} catch (InvalidInputException e) {
				e.printStackTrace();
			}
		}		
	}

	/**
	 * Works as extendInterface does but matches the class keyword, so only a class declaration is
	 * edited.
	 */
	public void extendClass(Object target) {
		Object source = ((StructuredSelection)getSelection()).getFirstElement();
		if(source instanceof SourceType && target instanceof SourceType) {
			if(((SourceType)source).readableName().equals(((SourceType)target).readableName()))
				return;

			ICompilationUnit javaFile = ((SourceType)source).getCompilationUnit();
			try {
				specifiyClass(((SourceType)source).getElementName(), ITerminalSymbols.TokenNameclass, ((SourceType)target).readableName(), new NullProgressMonitor(), javaFile);
			} catch (JavaModelException e) {
				e.printStackTrace();
			} catch (InvalidInputException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds target to the dragged class's implements list. The superclass name, null when the class
	 * has no extends clause, chooses how specifiyInterface finds the insertion point.
	 */
	public void implementInterface(Object target, int numOfInt) {
		Object source = ((StructuredSelection)getSelection()).getFirstElement();
		if(source instanceof SourceType && target instanceof SourceType) {
			if(((SourceType)source).readableName().equals(((SourceType)target).readableName()))
				return;
			
			try{
				ICompilationUnit javaFile = ((SourceType)source).getCompilationUnit();
				String superClass = ((SourceType)source).getSuperclassName();

				specifiyInterface(((SourceType)source).getElementName(), numOfInt, superClass, ((SourceType)target).readableName(), new NullProgressMonitor(), javaFile);
			} catch (JavaModelException e) {
				e.printStackTrace();
			} catch (InvalidInputException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null target makes specifiyClass delete the class's extends and implements clauses instead
	 * of writing one.
	 */
	public void resetClass(SourceType source) {
		ICompilationUnit javaFile = source.getCompilationUnit();
		try {
			specifiyClass(source.getElementName(), ITerminalSymbols.TokenNameclass, null, new NullProgressMonitor(), javaFile);
		} catch (JavaModelException e) {
			e.printStackTrace();
		} catch (InvalidInputException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The interface counterpart of resetClass, matching the interface keyword.
	 */
	public void resetInterface(SourceType source) {
		ICompilationUnit javaFile = source.getCompilationUnit();
		try {
			specifiyClass(source.getElementName(), ITerminalSymbols.TokenNameinterface, null, new NullProgressMonitor(), javaFile);
		} catch (JavaModelException e) {
			e.printStackTrace();
		} catch (InvalidInputException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The scanner skips comments and whitespace and covers only the unit's source range; resetTo
	 * takes an inclusive end, so offset 0 and length 120 scan positions 0 to 119.
	 */
	public IScanner prepareScanner(CompilationUnit cu, IBuffer buffer)
			throws JavaModelException, InvalidInputException {
		IScanner scanner = ToolFactory.createScanner(false, false, false, false);
		scanner.setSource(buffer.getCharacters());
		ISourceRange sr = cu.getSourceRange();
		scanner.resetTo(sr.getOffset(), sr.getOffset() + sr.getLength() - 1);
		return scanner;
	}

	/**
	 * Edits the declaration whose keyword token is sourceType and whose name is source: with a
	 * target it replaces or inserts an extends clause, with null it removes everything from
	 * extends or implements up to the opening brace. Edits go to a fresh working copy, which is
	 * committed with force and then discarded; when nothing matches, the unchanged buffer is still
	 * committed.
	 */
	public void specifiyClass(String source, int sourceType, String target, IProgressMonitor monitor
			, ICompilationUnit parentElement) throws JavaModelException, InvalidInputException {

		CompilationUnit cu = (CompilationUnit) parentElement.getWorkingCopy(null);

		if (cu.isWorkingCopy()) {
			IBuffer buffer = cu.getBuffer();
			IScanner scanner = prepareScanner(cu, buffer);

			// Buffer offsets of the splice, -1 while unseen; end first marks the keyword, then the
			// end of the name.
			int start = -1, end = -1;
			// The type's name, and its type parameters, have followed its keyword.
			boolean named = false;
			// Every token, the file's first included, is read and tested at the top of the loop.
			int token = 0;
		    
		    while (token != ITerminalSymbols.TokenNameEOF) {
		    	token = scanner.getNextToken();

		    	if(token == sourceType)
		    		end = scanner.getCurrentTokenEndPosition();
		    	else if (new String(scanner.getCurrentTokenSource()).equals(source)
		    			&& end != -1) {
		    		end = typeReferenceEnd(scanner);
		    		named = true;
		    	}
		    	else if (new String(scanner.getCurrentTokenSource()).equals("extends")
		    			&& named) {
			    	// The span starts one character before "extends" so the space in front is
			    	// replaced too; each replacement brings its own leading space.
			    	start = scanner.getCurrentTokenStartPosition() - 1;
			    	// Moves onto the supertype's first token, where typeReferenceEnd starts.
			    	token = scanner.getNextToken();

		    		if(target != null) {
		    			// This replaces from the character before "extends" through the supertype
		    			// after it, qualifier and type arguments included, with an inclusive
		    			// length. For example, " extends B" becomes " extends T".
		    			buffer.replace(start, typeReferenceEnd(scanner) - start + 1, " extends " + target);
		    		} else {
		    		    // Clearing runs to the opening brace, so an implements clause goes too:
		    		    // "class A extends B implements I {" becomes "class A {".
		    		    while(!new String(scanner.getCurrentTokenSource()).equals("{")) {
		    		    	token = scanner.getNextToken();
		    		    }
		    		    // The length stops just before the one-character brace, which stays.
		    		    buffer.replace(start, scanner.getCurrentTokenEndPosition() - start, " ");
		    		}
		    		break;
		    	} else if (new String(scanner.getCurrentTokenSource()).equals("implements")
		    			&& named && target == null) {
				    // Reached when clearing a type with implements but no extends: "class A
				    // implements I {" becomes "class A {".
				    start = scanner.getCurrentTokenStartPosition() - 1;

				    while(!new String(scanner.getCurrentTokenSource()).equals("{")) {
				    	token = scanner.getNextToken();
				    }
				    buffer.replace(start, scanner.getCurrentTokenEndPosition() - start, " ");
					break;
		    	} else {
		    		// Any other token right after a matched name ends the declaration. With a
		    		// target, the clause goes right after the name and its type parameters.
		    		// Otherwise the match resets so a later declaration must match afresh.
		    		if(target != null && named) {	    			
		    			// A zero-length replace inserts just past end. With a target, "implements"
		    			// also lands here, so "class A implements I {" becomes "class A extends T
		    			// implements I {".
		    			buffer.replace(end + 1, 0, " extends " + target);
		    			break;
		    		}
		    		start = -1;
		    		end = -1;
		    		named = false;
		    	}
		    }		    
		}

		// Forcing the commit writes the copy even if the file changed after the copy was made.
		cu.commit(true, monitor);
		cu.discardWorkingCopy();
	}
	
	/**
	 * Edits the implements clause of the class named source, matching only the class keyword.
	 * sourceExtends, the superclass name or null, selects one of two scans; numOfInt above zero
	 * means an existing list is kept after the new name. The copy is committed and discarded as in
	 * specifiyClass.
	 */
	public void specifiyInterface(String source, int numOfInt, String sourceExtends, String target, IProgressMonitor monitor
			, ICompilationUnit parentElement) throws JavaModelException, InvalidInputException {

		CompilationUnit cu = (CompilationUnit) parentElement.getWorkingCopy(null);

		if (cu.isWorkingCopy()) {
			IBuffer buffer = cu.getBuffer();
			IScanner scanner = prepareScanner(cu, buffer);

			int start = -1, end = -1;
			boolean named = false;
			int token = 0;
		    
		    while (token != ITerminalSymbols.TokenNameEOF) {
		    	token = scanner.getNextToken();

		    	if(token == ITerminalSymbols.TokenNameclass)
		    		end = scanner.getCurrentTokenEndPosition();
		    	else if (new String(scanner.getCurrentTokenSource()).equals(source)
		    			&& end != -1) {
		    		end = typeReferenceEnd(scanner);
		    		named = true;
		    	} else {
		    		if(sourceExtends != null) {
			    	
			    		// With a superclass, "extends" and the whole superclass, qualifier and type
			    		// arguments included, advance the end mark. A new clause therefore lands
			    		// after them, giving "class A extends B implements T {".
			    		if (new String(scanner.getCurrentTokenSource()).equals("extends")
			    				&& named) {
			    			scanner.getNextToken();
			    			end = typeReferenceEnd(scanner);
			    		} else if (new String(scanner.getCurrentTokenSource()).equals(sourceExtends)
			    				&& named) {
			    			// A token equal to the superclass name also moves end to its last
			    			// character.
			    			end = scanner.getCurrentTokenEndPosition();
			    		} else if (new String(scanner.getCurrentTokenSource()).equals("implements")
			    				&& named) {
					    	start = scanner.getCurrentTokenStartPosition() - 1;
					    	token = scanner.getNextToken();
				
					    	if(target != null) {
					    		// With existing interfaces the span ends just before the first
					    		// one, which is kept: "class A extends B implements I {" becomes
					    		// "class A extends B implements T, I {".
					    		if(numOfInt > 0)
					    			buffer.replace(start, scanner.getCurrentTokenStartPosition() - start, " implements " + target + ", ");
					    		else
					    			buffer.replace(start, scanner.getCurrentTokenEndPosition() - start + 1, " implements " + target);				   			
					    	} else {
					    		// With no target, " implements" and the single token after it are
					    		// deleted.
					    		buffer.replace(start, scanner.getCurrentTokenEndPosition() - start + 1, "");
					    	}
					    	break;
			    		} else {
			    			// Any other token after the name ends the search: with a target the
			    			// clause goes at end + 1, otherwise the match resets.
			    			if(target != null && named) {	    			
			    				buffer.replace(end + 1, 0, " implements " + target);
			   					break;
			    			}
			    			start = -1;
			    			end = -1;
			    			named = false;
			    		}
		    		} else {
		    			
		    			// Without a superclass the same cases apply with end left at the name:
		    			// "class A {" becomes "class A implements T {", and "class A implements I
		    			// {" becomes "class A implements T, I {".
		    			if (new String(scanner.getCurrentTokenSource()).equals("implements")
		    					&& named) {
			    	    	start = scanner.getCurrentTokenStartPosition() - 1;
			    	    	token = scanner.getNextToken();
			
			    	    	if(target != null) {
			    	    		if(numOfInt > 0) {
			    	    			buffer.replace(start, scanner.getCurrentTokenStartPosition() - start, " implements " + target + ", ");
			    	    		} else {
			    	    			buffer.replace(start, scanner.getCurrentTokenEndPosition() - start + 1, " implements " + target);
			    	    		}
			    	    		break;
			    		    } else {
			    	    		buffer.replace(start, scanner.getCurrentTokenEndPosition() - start + 1, "");
			    	    		break;
			    	    	}
		    			} else {
		    				if(target != null && named) {	    			
		    					buffer.replace(end + 1, 0, " implements " + target);
		   						break;
		    				}
		    				start = -1;
		    				end = -1;
		    				named = false;
		    			}
		    		}
		    	}
		    }		    
		}

		cu.commitWorkingCopy(true, monitor);
		cu.discardWorkingCopy();
	}	

	/**
	 * Re-reads the drag's selection on each call. Over a tree item the superclass decides; over
	 * empty space a link is offered only when the selection resolves to a Java element, which lets
	 * drop reach its reset case.
	 */
	@Override
	protected int determineOperation(Object target, int operation, TransferData transferType, int operations) {
		initializeSelection();

		if (target != null) {
			return super.determineOperation(target, operation, transferType, operations);
		}

		IJavaElement elem = getInputElement(getSelection());
		if (elem != null) {
			return OPERATION;
		}
		return DND.DROP_NONE;
	}

	@Override
	public boolean performDrop(Object data) {
		drop(getCurrentTarget(), null);
		return true;
	}

}

/*
 * Drop adapter for the hierarchy view that turns dragging a Java type onto another into an edit of
 * the dragged type's header: interface onto interface or class onto class replaces or adds its
 * extends clause, class onto interface adds the interface to its implements list, and a drop on
 * empty space strips its supertype clauses. determineOperation accepts these drops as links, and
 * performDrop hands the current target to drop, which picks the edit. The edit methods scan a
 * working copy of the dragged type's compilation unit with a JDT token scanner, splice text into
 * its buffer, then commit and discard the copy; drop then reuses the type's editor with its input,
 * organises imports and saves.
 */
package edu.gallavan.penumbra.ui.hierarchy;

import edu.gallavan.penumbra.PenumbraPlugin;

import org.eclipse.core.resources.IFile;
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
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public class PenumbraHierarchyDragAndDropAdapter extends SelectionTransferDropAdapter {
	
	/**
	 * Returns the first type-hierarchy candidate of a single selected element, or null when the
	 * selection is not a single element or yields no candidate; determineOperation uses it to
	 * allow drops with no target.
	 */
	private static IJavaElement getInputElement(ISelection selection) {
		Object single= SelectionUtil.getSingleElement(selection);
		if (single == null) {
			return null;
		}
		IJavaElement[] candidates= OpenTypeHierarchyUtil.getCandidates(single);
		if (candidates != null && candidates.length > 0) {
			return candidates[0];
		}
		return null;
	}
	
	/**
	 * Operation reported for type-onto-type drops and accepted empty-target drops.
	 */
	private static final int OPERATION = DND.DROP_LINK;
	private PenumbraHierarchyView fTypeHierarchyViewPart;

	public PenumbraHierarchyDragAndDropAdapter(PenumbraHierarchyView viewPart, AbstractTreeViewer viewer) {
		super(viewer);
		fTypeHierarchyViewPart= viewPart;
	}
	
	/**
	 * Saves every open editor without prompting before the dragged type's file is edited. The
	 * event argument is never read here, and performDrop passes null.
	 */
	public void drop(Object target, DropTargetEvent event) {		
	  // The page of this hierarchy view, where the drop lands.
	  IWorkbenchPage page = fTypeHierarchyViewPart.getSite().getPage();
	  if (page != null) {
	    page.saveAllEditors(false);
	  }
		Object source= ((StructuredSelection) getSelection()).getFirstElement();
		
		
		try{
			if (source instanceof SourceType){
				
				
				SourceType sourceType = (SourceType)source;
				// No target means the drop landed on empty space, which strips the dragged type's
				// supertype clauses.
				if (target==null){
					if (sourceType.isInterface()){
						resetInterface(sourceType);
					}
					else if (sourceType.isClass()){
						resetClass(sourceType);
					}
				}
				else{
					// Pairs not handled below, such as an interface dropped on a class, change
					// nothing but still go through the editor and save steps at the end.
					IType targetType = (IType)target;
				
					if (sourceType.isInterface() && targetType.isInterface() ){
						extendInterface(target);
						
					}
					else if (sourceType.isClass() && targetType.isClass()){
						extendClass(target);
						
					}
					else if (sourceType.isClass() && targetType.isInterface()){

						// A class that already lists the interface, compared by simple name as
						// written, is left unchanged and returns before the save step; the list
						// length tells implementInterface whether other interfaces exist.
						String[] currentInterfaces = sourceType.getSuperInterfaceNames();
						for (int i = 0; i < currentInterfaces.length; ++i){
							if (currentInterfaces[i].equals(targetType.getElementName()))
								return;
						}
						implementInterface(target, currentInterfaces.length);
					}
				}//if		
				
			}//if
		}//try
		catch (JavaModelException e){
      e.printStackTrace();
    }
		
		// The dragged type's own editor, opened if need be, is reloaded with its input so it shows
		// the committed text, then imports are organised so the new supertype name resolves, and
		// the result is saved. Nothing was edited when no source type was dragged.
		if (!(source instanceof SourceType))
			return;
		// On failure openEditor returns null; the header edit is already committed, but imports
		// are then neither organised nor saved through an editor.
		IEditorPart editor = openEditor(page, (SourceType) source);
		if (editor == null)
			return;
    page.reuseEditor((IReusableEditor)editor, editor.getEditorInput());	
	  
	  OrganizeImportsAction oia = new OrganizeImportsAction((JavaEditor)editor);
    oia.run();
    editor.doSave(new NullProgressMonitor());
	}
	

	
	
	/**
	 * Opens the dragged type's own editor; null, with the failure logged, when it cannot be opened.
	 */
	public static IEditorPart openEditor(IWorkbenchPage page, SourceType source) {
		try {
			return IDE.openEditor(page, (IFile) source.getResource());
		} catch (PartInitException e) {
			PenumbraPlugin.log(e);
			return null;
		}
	}

	/**
	 * The dragged type is read again from the selection. Only source types qualify at either end,
	 * a type dropped on itself (same readable name) is ignored, and the target's readable name
	 * becomes the new extends text; errors are printed, not thrown.
	 */
	public void extendInterface(Object target){
	  Object source= ((StructuredSelection) getSelection()).getFirstElement();
	  
	  
    if (source instanceof SourceType && target instanceof SourceType){
     
      if (((SourceType)source).readableName().equals(((SourceType)target).readableName())){
        return;
      }
      
        
      ICompilationUnit javaFile = ((SourceType)source).getCompilationUnit();
      try{
      specifiyClass(((SourceType)source).getElementName(), ITerminalSymbols.TokenNameinterface, ((SourceType)target).readableName(), new NullProgressMonitor(), javaFile);
      }
      catch(JavaModelException e){
        e.printStackTrace();
        
      }
      catch(InvalidInputException i){
        i.printStackTrace();
      }
    } 
	}
	
	/**
	 * Same as extendInterface, but the header is located through the class keyword.
	 */
	public void extendClass(Object target){
	  Object source= ((StructuredSelection) getSelection()).getFirstElement();
    if (source instanceof SourceType && target instanceof SourceType){
      if (((SourceType)source).readableName().equals(((SourceType)target).readableName())){
        return;
      }
      ICompilationUnit javaFile = ((SourceType)source).getCompilationUnit();
      try{
      specifiyClass(((SourceType)source).getElementName(), ITerminalSymbols.TokenNameclass, ((SourceType)target).readableName(), new NullProgressMonitor(), javaFile);
      }
      catch(JavaModelException e){
        e.printStackTrace();
      }
      catch(InvalidInputException i){
        i.printStackTrace();
      }
      
    }
	}	
	
	
	/**
	 * numOfInt counts the interfaces the class already implements; the superclass name, null when
	 * there is none, lets specifiyInterface step over an extends clause before it reaches
	 * implements or the insert point.
	 */
	public void implementInterface(Object target, int numOfInt){
	  Object source= ((StructuredSelection) getSelection()).getFirstElement();
    if (source instanceof SourceType && target instanceof SourceType){
      String superClass;   
      if (((SourceType)source).readableName().equals(((SourceType)target).readableName())){        
        return;
      }  
      try{
        ICompilationUnit javaFile = ((SourceType)source).getCompilationUnit();
      
        superClass=((SourceType)source).getSuperclassName();       
        specifiyInterface(((SourceType)source).getElementName(), numOfInt, superClass,((SourceType)target).readableName(),new NullProgressMonitor(), javaFile);
        
      }
      catch(JavaModelException e){
        e.printStackTrace();
      }
      catch(InvalidInputException i){
        i.printStackTrace();
      }
    }      
	}
	
	/**
	 * A null target makes specifiyClass delete from the extends or implements keyword up to the
	 * opening brace.
	 */
	public void resetClass(SourceType source){

    ICompilationUnit javaFile = source.getCompilationUnit();
    try{
    specifiyClass(source.getElementName(), ITerminalSymbols.TokenNameclass, null, new NullProgressMonitor(), javaFile);
  
    }
    catch (JavaModelException j){
      j.printStackTrace();
    }
    catch(InvalidInputException i){
      i.printStackTrace();
    }
  }
	
	/**
	 * Same as resetClass for an interface header, where the extends list is the clause removed.
	 */
	public void resetInterface(SourceType source){
    ICompilationUnit javaFile = source.getCompilationUnit();
    try{
    specifiyClass(source.getElementName(), ITerminalSymbols.TokenNameinterface, null, new NullProgressMonitor(), javaFile);
  
    }
    catch (JavaModelException j){
      j.printStackTrace();
    }
    catch(InvalidInputException i){
      i.printStackTrace();
    }
  }
	
	/**
	 * The four false flags leave comments and whitespace untokenised, treat assert as an
	 * identifier and skip line-end recording. The scanner holds the whole buffer but is limited to
	 * the unit's source range; resetTo takes an inclusive end, hence -1.
	 */
	public IScanner prepareScanner(CompilationUnit cu, IBuffer buffer) throws JavaModelException, InvalidInputException{
    IScanner scanner = ToolFactory.createScanner(false, false, false, false);
    scanner.setSource(buffer.getCharacters());
    ISourceRange sr = cu.getSourceRange();
    scanner.resetTo(sr.getOffset(), sr.getOffset()+sr.getLength()-1);
    return scanner;
    
  }
  
	/**
	 * Reads on from the current token, a type's name or the "<" of its type parameters, over its
	 * qualifier and type arguments; returns the end of its last token and sets the scanner back
	 * so that the token after it comes next.
	 */
	public static int typeReferenceEnd(IScanner scanner) throws InvalidInputException {
		int depth = 0;
		int end;
		String text = new String(scanner.getCurrentTokenSource());
		while (true) {
			// depth counts each '<' not yet closed. Counting characters rather than tokens matters
			// because the scanner may read ">>" as one token: in Map<K, List<V>> the final ">>"
			// takes depth from 2 to 0.
			depth += text.chars().filter(c -> c == '<').count() - text.chars().filter(c -> c == '>').count();
			end = scanner.getCurrentTokenEndPosition();
			int token = scanner.getNextToken();
			String next = new String(scanner.getCurrentTokenSource());
			// Stops when the brackets balance and the name does not go on through a dot or a '<'.
			// For a.b.C<T> extends, the loop reads a . b . C < T > and stops at extends, returning
			// the end of '>'.
			if (token == ITerminalSymbols.TokenNameEOF || depth == 0 && !text.equals(".") && !next.equals(".") && !next.equals("<"))
				break;
			text = next;
		}
		scanner.resetTo(scanner.getCurrentTokenStartPosition(), scanner.getSource().length - 1);
		return end;
	}
  
	
	/**
	 * Only the header where the type's keyword is followed by its name is edited; every
	 * replacement is followed by a break.
	 */
	public void specifiyClass(String source, int sourceType, String target, IProgressMonitor monitor, ICompilationUnit parentElement) throws JavaModelException, InvalidInputException{
   
	 // The working copy collects the buffer edits; commit writes them to the file and
	 // discardWorkingCopy releases the copy, both of which also happen when no header matched.
	 CompilationUnit cu = (CompilationUnit)parentElement.getWorkingCopy();
   
   if (cu.isWorkingCopy()){
   
      IBuffer buffer = cu.getBuffer();
      IScanner scanner = prepareScanner(cu, buffer);
   
      int start = -1;
      int end = -1;
      boolean named = false; // the type's name, and its type parameters, have followed its keyword
      int token = 0;
      while (token != ITerminalSymbols.TokenNameEOF){
        
        token = scanner.getNextToken();
        if (token == ITerminalSymbols.TokenNameEOF) break; // the end of the file has no token source to read
        
        // The keyword's end is the first splice mark; any other token before the name resets it,
        // so only the keyword directly followed by the name counts.
        if (token ==  sourceType){

          end = scanner.getCurrentTokenEndPosition();
        }
        else if (new String(scanner.getCurrentTokenSource()).equals(source) && end != -1){
   

          // For a header such as Box<T>, end moves to the '>' so that inserts land after the type
          // parameters.
          end = typeReferenceEnd(scanner);
          named = true;
        }
        else if ((new String(scanner.getCurrentTokenSource()).equals("extends") && named)){
     

          // start includes the character before the keyword, so the space ahead of it is replaced
          // too.
          start = scanner.getCurrentTokenStartPosition()-1;
          // Moves to the first token of the old supertype, where typeReferenceEnd starts reading.
          token = scanner.getNextToken();
      
          if (target!=null){
            // The length runs through the end of the old supertype, qualifier and type arguments
            // included, which is inclusive, hence +1. With start 20 and an end at 35, 16
            // characters are replaced.
            buffer.replace(start, typeReferenceEnd(scanner)  - start+1, " extends "+ target);
            break;
          }
          else {
            
            // Skips to the body's '{'; the length end('{') - start stops just before the brace, so
            // the brace stays and one space replaces the clauses. For "class A extends B {" this
            // gives "class A {".
            while (!new String(scanner.getCurrentTokenSource()).equals("{")){
              scanner.getNextToken();
            }
            buffer.replace(start,  scanner.getCurrentTokenEndPosition() -start, " ");
            break;
          }
  
  
        }
        else if ((new String(scanner.getCurrentTokenSource()).equals("implements") && named && target == null) ){
  
          // Reached only in reset mode: when a supertype is being added, an implements token falls
          // to the insert branch below, which puts the extends clause between the name and
          // implements.
          start = scanner.getCurrentTokenStartPosition()-1;
          
   
          while (!new String(scanner.getCurrentTokenSource()).equals("{")){
            scanner.getNextToken();
          }
          buffer.replace(start,  scanner.getCurrentTokenEndPosition() -start, " ");
          break;
        }
        
        else if (target!=null && named){
  
          // The header has no "extends" yet, so the clause is inserted right after the matched
          // name and its type parameters, and nothing is removed.
          buffer.replace(end+1, 0, " extends "+target);
          break;
        }
        else{
          // Any other token, such as a modifier or an annotation, clears the marks so that
          // matching restarts at the next keyword.
          start = -1;
          end = -1;
          named = false;
          
        }
                                   
      }
   }
   cu.commit(true, monitor);
   cu.discardWorkingCopy();
    
  }
	
	/**
	 * Adds target to the implements clause of class source: first in an existing list when
	 * numOfInt > 0, otherwise inserted after the name or the superclass. With a null target it
	 * removes the keyword and the token after it. It uses the same scanning and commit scheme as
	 * specifiyClass.
	 */
	public void specifiyInterface(String source, int numOfInt, String sourceExtends, String target, IProgressMonitor monitor, ICompilationUnit parentElement) throws JavaModelException, InvalidInputException{
    CompilationUnit cu = (CompilationUnit)parentElement.getWorkingCopy();
    if (cu.isWorkingCopy()){
      IBuffer buffer = cu.getBuffer();
      IScanner scanner = prepareScanner(cu, buffer);
   
      int start = -1;
      int end = -1;
      boolean named = false; // the class's name, and its type parameters, have followed "class"
      int token = 0;
      while (token != ITerminalSymbols.TokenNameEOF){
        token = scanner.getNextToken();
        if (token == ITerminalSymbols.TokenNameEOF) break; // the end of the file has no token source to read
        
        // Only the class keyword starts a match, so interfaces are never edited here.
        if (token == ITerminalSymbols.TokenNameclass){
          end = scanner.getCurrentTokenEndPosition();
        }
        else if (new String(scanner.getCurrentTokenSource()).equals(source) && end != -1){

          end = typeReferenceEnd(scanner);
          named = true;
        }
        else if (sourceExtends!=null){
          if ((new String(scanner.getCurrentTokenSource()).equals("extends") && named)){
    

            // The superclass, qualifier and type arguments included, advances the end mark.
            scanner.getNextToken();
            end = typeReferenceEnd(scanner);
          }
          else if ((new String(scanner.getCurrentTokenSource()).equals(sourceExtends) && named)){
            // A token equal to the superclass name as written also moves the end mark past it.
            end = scanner.getCurrentTokenEndPosition();
          }
          else if ((new String(scanner.getCurrentTokenSource()).equals("implements") && named)){
        
      
            start = scanner.getCurrentTokenStartPosition()-1;
            token = scanner.getNextToken();
     
            if (target!=null){
            
              // The new interface goes first and the old ones stay: "class A implements B {"
              // becomes "class A implements T, B {", since only the keyword up to the first old
              // name is replaced.
              if (numOfInt > 0){
                
                buffer.replace(start, scanner.getCurrentTokenStartPosition()  - start, " implements "+target+", ");  
                break;
              }
              else{
                  // With numOfInt 0, the keyword and the token after it (inclusive end, hence +1)
                  // give way to the new clause.
                  buffer.replace(start, scanner.getCurrentTokenEndPosition()  - start+1, " implements "+target);   
                  break;
              }
      
            }
            else{   
      
              buffer.replace(start,  scanner.getCurrentTokenEndPosition() -start+1, ""); 
              break;
            }
          }
          else if (target!=null && named){
 
            // There is no implements clause yet, so the clause is inserted after the superclass,
            // where end now points: "class A extends B {" becomes "class A extends B implements T
            // {".
            buffer.replace(end+1, 0, " implements "+target);
            break;
          }
          else{
          
            start = -1;
            end = -1;
            named = false;
          }
        } else if ((new String(scanner.getCurrentTokenSource()).equals("implements") && named)){
    
        
          start = scanner.getCurrentTokenStartPosition()-1;
          token = scanner.getNextToken();
          
          if (target!=null){
          
            if (numOfInt > 0){
             
              buffer.replace(start, scanner.getCurrentTokenStartPosition()  - start, " implements "+target+", ");    
              break;
            }
            else{
                buffer.replace(start, scanner.getCurrentTokenEndPosition()  - start+1, " implements "+target);   
                break;
            }

          }
          else{    
            buffer.replace(start,  scanner.getCurrentTokenEndPosition() -start+1, "");
            break;
          }
        }
        else if (target!=null && named){

          // With no superclass and no implements clause, the clause is inserted after the name and
          // its type parameters.
          buffer.replace(end+1, 0, " implements "+target);
          break;
        }
        else{
          start = -1;
          end = -1;
          named = false;
        }
                                  
      }
    }
   cu.commit(true, monitor);
   cu.discardWorkingCopy();
  }
	
	
	/**
	 * A type dragged onto another type is linked to it. Any other real target is judged by the
	 * superclass, and an empty target allows a link only if the selection yields a hierarchy
	 * input; otherwise the drop is refused.
	 */
	@Override
	protected int determineOperation(Object target, int operation, TransferData transferType, int operations) {
		initializeSelection();
		Object source= SelectionUtil.getSingleElement(getSelection());
		if (target instanceof IType && source instanceof IType && !target.equals(source)) {
			// JDT refuses to move or copy a type into another type; this drop links the two instead,
			// by rewriting the dragged type's extends/implements clause.
			setSelectionFeedbackEnabled(true);
			return OPERATION;
		}
		if (target != null) {
			return super.determineOperation(target, operation, transferType, operations);
		}
		if (getInputElement(getSelection()) != null) {
			return OPERATION;
		}
		return DND.DROP_NONE;
	}

	@Override
	public boolean performDrop(Object data) {
		// The drop event is not passed on, and the drop counts as performed whatever drop() did.
		drop(getCurrentTarget(), null);
		return true;
	}
}

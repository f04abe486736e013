/*
 * Keeps the ordered list of source and header files for a program, loaded from and saved to the
 * project XML, seeded from sample programs, or edited through the project dialog. Each entry is a
 * ProgramFile, which splits a standardized path into name, directory, absolute and
 * project-relative forms and records where the file came from. The public editing methods leave
 * this list as it is and return either this or a new ProgramFiles. They return this when nothing
 * changed, so callers can spot a change by comparing references. Non-local entries become local
 * copies through copyfiles, and update(String) rebuilds the relative paths after the project
 * directory moves.
 */
package monitor.project.program;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;

import monitor.Util;
import monitor.architecture.nios2.AMPFileSerializeException;
import monitor.globals.Globals;
import monitor.globals.samples.SampleProgram;
import monitor.globals.samples.SampleSystem;
import monitor.misc.ImmutableListIterator;
import monitor.project.program.types.ProgramType;
import monitor.project.ui.ProjectDialog;

import org.flexdock.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProgramFiles implements Iterable<ProgramFiles.ProgramFile>{
	
	public enum FileType{SOURCE, HEADER};
	public enum FileSource{LOCAL, SAMPLE_SYSTEM, SAMPLE_PROGRAM, ARCH_LIB};
	
	/**
	 * Only the constructors add to this list in place. The private list constructor takes the
	 * caller's list as it is, so every caller passes a freshly built one.
	 */
	private final List<ProgramFile> files;
	
	public ProgramFiles(){
		this.files = new ArrayList<>();
	}
	
	/**
	 * Reads every source_file element first and then every header_file element, so sources come
	 * before headers in the list. Each entry is LOCAL and relative to projectPath.
	 */
	public ProgramFiles(Element parent, double ampFileVersion, String projectPath) throws AMPFileSerializeException{
		this.files = new ArrayList<>();
		Element elemSourceFiles = Util.XMLGetElementByTag(parent, "source_files");
		NodeList sourceFileNodeList = Util.XMLGetElementsByTag(elemSourceFiles, "source_file", -1);
		addFiles(sourceFileNodeList, FileType.SOURCE, projectPath);

		NodeList headerFileNodeList = Util.XMLGetElementsByTag(elemSourceFiles, "header_file", -1);
		addFiles(headerFileNodeList, FileType.HEADER, projectPath);
	}
	
	/**
	 * Writes each entry in list order as a source_file or header_file element holding its relative
	 * path. A reload groups sources before headers, so a mixed order is not kept.
	 */
	public void save(Document doc, Element parent){
		Element elemFiles = (Element)parent.appendChild(doc.createElement("source_files"));
		
		for(ProgramFile file: files){
			Element elemFile;
			if(file.type == FileType.SOURCE){
				elemFile = (Element)elemFiles.appendChild(doc.createElement("source_file"));
			}else{ //file.type == FileType.HEADER
				elemFile = (Element)elemFiles.appendChild(doc.createElement("header_file"));
			}
			
			elemFile.setAttribute("filepath", "true");
			elemFile.appendChild(doc.createTextNode(file.relative));
		}
	}
	
	/**
	 * Sample program files come first, then the sample system's defaults for that program's type,
	 * and both keep only their bare name as relative path. sampleSystem is dereferenced whenever
	 * sampleProgram has a program, so it must be non-null in that case.
	 */
	public ProgramFiles(SampleSystem sampleSystem, SampleProgram sampleProgram){
		this.files = new ArrayList<>();
		
		if(sampleProgram!=null && sampleProgram.program!=null){
			addFiles(sampleProgram.program.files, FileSource.SAMPLE_PROGRAM);
		}
		
		Program sampleSystemProgram = (sampleProgram!=null && sampleProgram.program!=null)
				? sampleSystem.getProgramDefaults(sampleProgram.program.type) : null;
		if(sampleSystemProgram!=null){
			addFiles(sampleSystemProgram.files, FileSource.SAMPLE_SYSTEM);
		}
	}
	
	public ProgramFiles(SampleSystem sampleSystem, ProgramType type, String projectPath){
		this.files = new ArrayList<>();
	}
	
	public ProgramFiles(ProgramFile file){
		this.files = new ArrayList<>();
		this.files.add(file);
	}
	
	@Override
	public Iterator<ProgramFile> iterator(){
		return new ImmutableListIterator<>(files);
	}
	
	/**
	 * Duplicates are detected with ProgramFile.equals, which compares all six fields. An equal
	 * entry gives back this. Otherwise the result is a new list with the file appended.
	 */
	public ProgramFiles addFile(ProgramFile programFile){
		for(ProgramFile file: files){
			
			if(file.equals(programFile)){
				return this;
			}
		}
		
		ProgramFiles newProgramFiles = new ProgramFiles();
		for(ProgramFile file: files){
			newProgramFiles.files.add(file);
		}
		newProgramFiles.files.add(programFile);
		return newProgramFiles;
	}
	
	/**
	 * Chains addFile, so the result is this when every incoming file already exists. Duplicates
	 * inside the argument are also dropped, because each add checks against the growing result.
	 */
	public ProgramFiles addFiles(ProgramFiles programFiles){
		ProgramFiles newProgramFiles = this;
		for(ProgramFile file: programFiles.files){
			newProgramFiles = newProgramFiles.addFile(file);
		}
		return newProgramFiles;
	}
	
	private void addFiles(NodeList fileNodeList, FileType fileType, String projectPath) throws AMPFileSerializeException{
		int size = fileNodeList.getLength();
		for(int i=0;i<size;++i){
			Element elemSrcFile = (Element)fileNodeList.item(i);
			String fileName = Util.XMLGetElementText(elemSrcFile);
	
			ProgramFile file = new ProgramFile(fileName, fileType, FileSource.LOCAL, projectPath);
			files.add(file);
		}
	}
	
	private void addFiles(ProgramFiles programFiles, FileSource newFileSource){
		for(ProgramFile file: programFiles){
			ProgramFile newFile = new ProgramFile(file, newFileSource);
			files.add(newFile);
		}
	}
	
	/**
	 * LOCAL entries are kept as the same objects. Every other entry is copied into path and
	 * replaced by a new local entry, and a new ProgramFiles is returned even if nothing was
	 * copied.
	 */
	public ProgramFiles copyfiles(String path, ProjectDialog dialog){
		List<ProgramFile> newList = new ArrayList<>();
		for(ProgramFile file: files){
			
			ProgramFile newFile = file.copy(path, dialog);
			newList.add(newFile);
		}
		
		return new ProgramFiles(newList);
	}
	
	/**
	 * ProgramFile.update always builds a new object for a LOCAL file. The identity check therefore
	 * returns this only when the list is empty or holds no LOCAL files.
	 */
	public ProgramFiles update(String path){
		List<ProgramFile> newList = new ArrayList<>();
		boolean updated = false;
		for(ProgramFile file: files){
			ProgramFile newFile = file.update(path);
			newList.add(newFile);
			if(newFile!=file){
				updated = true;
			}
		}
		
		if(updated){
			return new ProgramFiles(newList);
		}
		
		return this;
	}
	
	/**
	 * Replaces the first file's extension, so a list starting with main.c and the argument ".srec"
	 * gives main.srec. An empty list gives null.
	 */
	public String getProgramFileName(String extension){
		if(files == null || files.isEmpty())
			return null;
		String ret = files.get(0).name;
		ret = ret.substring(0, ret.lastIndexOf('.'));
		ret = ret + extension;
		return ret;
	}
	
	private ProgramFiles(List<ProgramFile> files) {
		this.files = files;
	}
	
	/**
	 * Canonicalises both directories before comparing them, so the copy is skipped when the file
	 * already sits in the target directory. The new entry is always a LOCAL SOURCE and is appended
	 * without a duplicate check. An IOException from canonicalising or copying is logged and
	 * leaves the list unchanged.
	 */
	public ProgramFiles copyFile(File file, File filePath, String projectPath){
		try {
			String filename = file.getName();
			String fromPath = file.getParentFile().getCanonicalPath();
			String toPath = filePath.getCanonicalPath();
			
			fromPath = Util.standardizePath(fromPath, false);
			toPath = Util.standardizePath(toPath, false);
			
			String fullName = fromPath + filename;
			
            if(!toPath.equals(fromPath)){
            	Util.copyFile(fullName, toPath + filename);
            }
            
            List<ProgramFile> newList = new ArrayList<>(files);
            ProgramFile newFile = new ProgramFile(toPath + filename, FileType.SOURCE, FileSource.LOCAL, projectPath);
            newList.add(newFile);
            return new ProgramFiles(newList);
            
        } catch (IOException ex) {
        	Log.error("Could not copy file: " + file.getAbsolutePath());
        }
		
		return this;
	}
	
	/**
	 * Matches the file's canonical, standardized path against each entry's absolute path and
	 * removes only the first match. When no entry matches, index ends equal to size and this is
	 * returned.
	 */
	public ProgramFiles removeFile(File file){
		try {
			String filename = file.getName();
			String fromPath = file.getParentFile().getCanonicalPath();
			
			fromPath = Util.standardizePath(fromPath, false);
			
			String fullName = fromPath + filename;
			
            int index = 0;
            for(ProgramFile progFile: files){
            	if(progFile.absolute.equals(fullName)){
            		break;
            	}
            	++index;
            }
            
            if(index>=files.size()){
            	return this;
            }

            List<ProgramFile> newList = new ArrayList<>(files);
            newList.remove(index);  
            
            return new ProgramFiles(newList);
        } catch (IOException ex) {
        	Log.error("Could not remove file: " + file.getAbsolutePath());
        }
		
		return this;
	}
	
	/**
	 * Unchanged means the same size and the same ProgramFile object at every position, compared by
	 * reference rather than equals. Otherwise the result takes the model's contents in model
	 * order. Every model element must be a ProgramFile, or the cast throws.
	 */
	public ProgramFiles update(DefaultListModel sourceFilesListModel) {
		List<ProgramFile> newList = new ArrayList<>();
		boolean updated = false;
		
		if(files.size() == sourceFilesListModel.size()){
			for(int i=0; i<files.size(); ++i){
				ProgramFile file1 = files.get(i);
				ProgramFile file2 = (ProgramFile)sourceFilesListModel.elementAt(i);
				if(file1 != file2){
					updated = true;
					break;
				}
			}
		}else{
			updated = true;
		}
		
		if(!updated){
			return this;
		}
		
		for(int i=0; i<sourceFilesListModel.size(); ++i){
			ProgramFile file = (ProgramFile)sourceFilesListModel.elementAt(i);
			newList.add(file);
		}
		
		return new ProgramFiles(newList);
	}
	
	
	/**
	 * One file entry whose fields are all final; moving or re-sourcing a file produces a new
	 * instance.
	 */
	public static class ProgramFile{
		public final String name;     // name of source file (without path)
		public final String path;     // path of file (without name)
		public final String absolute; // absolute path and name of file (path+name)
		public final String relative; // path name of file relative to project path
		public final FileType type;        //source or header
		public final FileSource source;
		
		public ProgramFile(String fullpath, FileType type, FileSource source, String projectPath){
			// The standardized path is split at its last '/'. For example, "/p/src/main.c" gives
			// name "main.c" and path "/p/src/", and a path with no '/' gives the whole string as
			// name and an empty path.
			String stdFN = Util.standardizePath(fullpath, true);
			int index = stdFN.lastIndexOf('/');
			this.name     = stdFN.substring(index+1);
			this.path     = stdFN.substring(0, index+1);
			this.absolute = stdFN;
			this.relative = relativize(stdFN, projectPath);

			this.type = type;
			this.source = source;
		}
		
		// copy of a file (e.g. from the arch lib or a sample) with a new source; relative is the bare name
		public ProgramFile(ProgramFile programFile, FileSource newFileSource){
			this.name     = programFile.name;
			this.path     = programFile.path;
			this.absolute = programFile.absolute;
			this.relative = name;
			this.type     = programFile.type;
			this.source   = newFileSource;
		}

		@Override
		public String toString() {
			return relative;
		}
		
		@Override
		public boolean equals(Object obj){
			if(obj == this){
				return true;
			}
			if(!(obj instanceof ProgramFile)){
				return false;
			}
			
			ProgramFile test = (ProgramFile)obj;
			
			return name.equals(test.name) &&
			       path.equals(test.path) &&
			       absolute.equals(test.absolute) &&
			       relative.equals(test.relative) &&
			       type.equals(test.type) &&
			       source.equals(test.source);
		}

		/**
		 * A non-local file is placed at newPath plus its relative path, which is the bare name for
		 * sample copies. If the copy fails, a warning is shown and the new local entry is still
		 * returned, so the project refers to a file that may not exist.
		 */
		public ProgramFile copy(String newPath, ProjectDialog dialog){
			if(source == FileSource.LOCAL){
				return this;
			}else{
				ProgramFile newFile = new ProgramFile(newPath + relative, type, FileSource.LOCAL, newPath);
				
				String copyFrom = absolute;
				String copyTo = newFile.absolute;
				
				try {
					Util.copyFile(copyFrom, copyTo);
				} catch (IOException e) {
					JOptionPane.showMessageDialog(dialog, 
							"Error: cannot create the file '" + copyTo + "' "+
							"in the project directory! Ignoring.",
							dialog.getTitle(), JOptionPane.WARNING_MESSAGE);
				}
				
				return newFile;
			}
		}
		
		/**
		 * Keeps every field except relative, which is recomputed against the new base directory.
		 */
		private ProgramFile(ProgramFile programFile, String newPath){
			this.name     = programFile.name;
			this.path     = programFile.path;
			this.absolute = programFile.absolute;
			this.relative = relativize(programFile.absolute, newPath);
			this.type     = programFile.type;
			this.source   = programFile.source;
		}
		
		public ProgramFile update(String path) {
			if(source != FileSource.LOCAL){
				return this;
			}else{
				return new ProgramFile(this, path);
			}
		}
		
		/**
		 * Uses Path.relativize, so base "/p/" and file "/p/src/a.c" give "src/a.c" before
		 * standardizing. A null base yields a null relative path. If relativize throws, for
		 * example when the two paths have different roots, the absolute path is kept.
		 */
		private static String relativize(String absPath, String relativeTo){
			if(relativeTo == null){
				return null;
			}
			
			Path abs = Paths.get(absPath);
			Path base = Paths.get(relativeTo);
			try{
				Path relative = base.relativize(abs);
				return Util.standardizePath(relative.toString(), true);
			}catch(Exception e){
				return absPath;
			}
		}
	}

	public int size(){
		return files.size();
	}

	/**
	 * True only when the .srec name derived from the first file exists as a regular file under the
	 * current global project's path.
	 */
	public boolean isLoadable() {
		String srecName = getProgramFileName(".srec");
		
		if(srecName == null)
			return false;

		srecName = Globals.gProject.path + srecName;
		File srec = new File(srecName);
		
		if(!srec.exists() || !srec.isFile())
			return false;
		
		return true;
	}
}

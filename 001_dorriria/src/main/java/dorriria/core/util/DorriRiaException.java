/*
 * Builds the project's checked exception, putting the preface from ExceptionContext.get() in front
 * of every message made by the newProblem factories. getUnknownCause walks a cause chain to find
 * the first throwable that is not one of the project's own exception types.
 */
package dorriria.core.util;

import dorriria.api.plugin.BuildPluginException;
import dorriria.api.repo.RepositoryPluginException;

public class DorriRiaException extends Exception{

    public DorriRiaException( String msg, Throwable t ){
        super(msg,t);
    }
    
    /**
     * The plugin's message is joined on a new line, and the plugin exception is kept as the cause.
     */
    public static DorriRiaException wrapPluginException(String msg, RepositoryPluginException e) {
        return newProblem(msg+"\n"+e.getMessage(), e);
    }

    public static DorriRiaException newProblem(String msg) {
        return newProblem(msg, null);
    }
    
    public static DorriRiaException newProblem(String msg, Throwable cause) {
        ExceptionContext context = ExceptionContext.get();
        String preface = context.getExceptionPreface();
        return new DorriRiaException(preface+msg,cause);
    }
    
    /**
     * Example: for a DorriRiaException caused by an IOException, this returns the IOException. It
     * returns null when t is null or when every link is one of the three skipped types.
     */
    public static Throwable getUnknownCause( Throwable t ){
        for( ; t != null; t = t.getCause() ){
            if( t instanceof DorriRiaException
            ||  t instanceof RepositoryPluginException
            ||  t instanceof BuildPluginException
            ){
              continue;
            }       
            return t;
        }
        return null;
    }
    
    
}

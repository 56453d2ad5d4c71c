package branobex.connector;

import java.util.Iterator;

import branobex.object.Filter;
import branobex.object.Filter.CompositeFilter;
import branobex.object.Filter.LeafFilter;
import branobex.tools.GeneralException;

public class JDBCConnector extends AbstractConnector {
    
    //////////////////////////////////////////////////////////////////////
    //
    // Filter Translation
    //
    //////////////////////////////////////////////////////////////////////    
    
    class SQLFilterVisitor extends Filter.BaseFilterVisitor {
        private StringBuilder sb = new StringBuilder();

        public SQLFilterVisitor() {

        }

        public String getStringValue() {
            return sb.toString();
        }

        // //////////////////////////////////////////////////////////////////
        //
        // Composite Filters
        // 
        // We handle the composites by visiting their children.  We
        // emit an opening parenthesis, then visit the children with the
        // operator in between and then close the parenthesis at the end.  
        //
        ///////////////////////////////////////////////////////////////////
        public void visitAnd(CompositeFilter filter) throws GeneralException {
            visitComposite(filter, "AND");            
        }
        
        public void visitOr(CompositeFilter filter) throws GeneralException {
            visitComposite(filter, "OR");            
        }

        public void visitNot(CompositeFilter filter) throws GeneralException {
            visitComposite(filter, "NOT");            
        }

        private void visitComposite(CompositeFilter filter, String op) throws GeneralException {
            String conjunct = "";
            sb.append("(");            
            for (Filter f : filter.getChildren()) {
                sb.append(conjunct);
                f.accept(this);
                conjunct = " " + op + " ";
            }
            sb.append(')');
        }
        
        // /////////////////////////////////////////////////////////////////
        //
        // Leaf Filters
        // 
        // The comparison visitors pass off to a common element, we just vary
        // the comparison operator
        // 
        // Note that SQL is complicated when it comes to quoting
        // and we need to be very careful about our quoting.  This
        // creates a quandary because in some places we need
        // to quote values and in other places we can't quote them.  EG:
        //    a LIKE value containing an @ sign must be quoted
        //    id = "-1" is not valid, id = -1 is
        // The solution here is to be careful about when we can apply the quotes
        // as we visit
        // 
        ///////////////////////////////////////////////////////////////////
        
        public void visitEQ(LeafFilter filter) {
            visitComparison(filter, "=");            
        }
        
        public void visitNE(LeafFilter filter) {
            visitComparison(filter, "!=");            
        }
        
        public void visitLT(LeafFilter filter) {
            visitComparison(filter, "<");            
        }
        
        public void visitGT(LeafFilter filter) {
            visitComparison(filter, ">");            
        }
                
        public void visitLE(LeafFilter filter) {
            visitComparison(filter, "<=");            
        }
        
        public void visitGE(LeafFilter filter) {
            visitComparison(filter, ">=");            
        }
        
        private void visitComparison(LeafFilter filter, String op) {
            String property = (String)applySQLIgnoreCase(filter.getProperty(), filter.isIgnoreCase());        
            Object val = applyJavaIgnoreCase(escapeSQLValue(filter.getValue()), filter.isIgnoreCase());
            sb.append(property).append(" ").append(op).append(" ").append(val);            
        }
        
        public void visitIn(LeafFilter filter) throws GeneralException {
            String property = (String)applySQLIgnoreCase(filter.getProperty(), filter.isIgnoreCase());
            Object val = applyJavaIgnoreCase(escapeSQLValue(filter.getValue()), filter.isIgnoreCase());
            if ((val instanceof Iterable) || (val instanceof Object[])) {
                sb.append(property).append(" IN (");
                String sep = "";
                if (val instanceof Iterable) {
                    for (Iterator it = ((Iterable)val).iterator(); it.hasNext(); ) {
                        sb.append(sep);
                        sb.append((Object)applyJavaIgnoreCase(it.next(), filter.isIgnoreCase()));
                        sep = ", ";                                                  
                    }
                }
                else if (val instanceof Object[]) {
                    for (Object current : ((Object[])val)) {
                        sb.append(sep);
                        sb.append((Object)applyJavaIgnoreCase(current, filter.isIgnoreCase()));
                        sep = ", ";                                                  
                    }
                }
                sb.append(')');
            } else {
                throw new GeneralException("An 'in' filter must have an array or collection value.");
            }
        }

        public void visitLike(LeafFilter filter) {
            String property = (String)applySQLIgnoreCase(filter.getProperty(), filter.isIgnoreCase());        
            Object val = applyJavaIgnoreCase(escapeSQLValue(filter.getValue()), filter.isIgnoreCase());
            val = escapeSQLValue(filter.getValue(), false);
            sb.append(property).append(" LIKE '");            
            sb.append(filter.getMatchModeString((String)val, "%"));
            sb.append("'");
        }
        
        //////////////////////////////////////////////////////////////////////
        //
        // We now extend the visitor so we can correctly handle 
        // null comparisons
        //
        /////////////////////////////////////////////////////////////////////
        public void visitIsNull(LeafFilter filter) {
            sb.append(filter.getProperty()).append(" IS NULL");
        }

        public void visitNotNull(LeafFilter filter) {
            sb.append(filter.getProperty()).append(" IS NOT NULL");
        }        
    }
}

/*
 * Extends jsqlparser's expression deparser so LIKE expressions are written back with their NOT,
 * ILIKE and ESCAPE parts. appendBinary writes the left operand, an optional NOT, the operator and
 * the right operand into the shared buffer.
 */
package cn.net.valmedor;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.util.deparser.ExpressionDeParser;

public class LikeAwareExpressionDeParser extends ExpressionDeParser {

    private void appendBinary(BinaryExpression expr, String op) {
        expr.getLeftExpression().accept(this);
        if (expr.isNot()) {
            this.getBuffer().append(" NOT ");
        }
        this.getBuffer().append(op);
        expr.getRightExpression().accept(this);
    }

    @Override
    public void visit(LikeExpression likeExpression) {
        // Preserve ILIKE vs LIKE distinction (case-insensitive flag)
        this.appendBinary(likeExpression, likeExpression.isCaseInsensitive() ? " ILIKE " : " LIKE ");
        // The escape goes after the right operand in quotes, so a LIKE 'x!%' with escape ! is
        // written as a LIKE 'x!%' ESCAPE '!'.
        String escape = likeExpression.getEscape();
        if (escape != null) {
            this.getBuffer().append(" ESCAPE '").append(escape).append('\'');
        }
    }
}

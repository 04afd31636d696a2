/*
 * Pairs a recipe name with a list of PixelParityIssue entries and renders them as one
 * semicolon-separated status line. Both constructors copy the given list through
 * ListUtil.copyList.
 */
package app.camera;

import util.ListUtil;

import java.util.ArrayList;
import java.util.List;

public final class RecipeSpec {
        public final String recipeName;
        /**
         * The list is raw, and elements are cast to PixelParityIssue when read, so any other
         * element type throws ClassCastException.
         */
        public final List nodes;
        public RecipeSpec(String recipeName, List nodes) {
            this.recipeName = recipeName;
            this.nodes = ListUtil.copyList(nodes);
        }
        /**
         * Example output:
         * "recipe=R;rgb_mae_bytes<1.0;alpha_exact=true;blockers=2;nodes=a:b:c:d,e:f:g:h". The
         * nodes part appears only when the list is not empty.
         */
        public String describe() {
            StringBuilder description = new StringBuilder(96);
            description.append("recipe=").append(recipeName)
                .append(";rgb_mae_bytes<1.0;alpha_exact=true;blockers=")
                .append(nodes.size());
            if (!nodes.isEmpty()) {
                description.append(";nodes=");
                for (int i = 0; i < nodes.size(); i++) {
                    if (i > 0) {
                        description.append(',');
                    }
                    PixelParityIssue node = (PixelParityIssue) nodes.get(i);
                    description.append(node.channel + ":" + node.metric + ":"
                        + node.output + ":" + node.detail);
                }
            }
            return description.toString();
        }
        public String primaryOutput() {
            // Null when there are no issues, otherwise the output of the first issue.
            return nodes.isEmpty() ? null : ((PixelParityIssue) nodes.get(0)).output;
        }
        public RecipeSpec(String recipeName, ArrayList nodes) {
            this.recipeName = recipeName;
            this.nodes = ListUtil.copyList(nodes);
        }
    }

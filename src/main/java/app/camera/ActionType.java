/*
 * Five fixed action categories; the enum carries no fields or behaviour.
 */
package app.camera;

public enum ActionType {
   PERSISTED_TOGGLE,
   STACK_ROUTE,
   ACTIVITY_ROUTE,
   ASYNC_EXPORT,
   SYSTEM_ACTION;

   private ActionType() {
   }
}

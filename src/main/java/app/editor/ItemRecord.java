package app.editor;

/**
 * Holds an immutable item record. The main constructor validates id and name through
 * WorkspaceSession, canonicalises title and subtitle, and clamps negative timestamps to 0.
 */
public final class ItemRecord {
   public final String id;
   public final String name;
   public final String title;
   public final String subtitle;
   public final long timestamp;

   public ItemRecord(String id, String name, String title, String subtitle, long timestamp) {
      WorkspaceSession.validateBackend(id);
      this.id = id;
      WorkspaceSession.validateQuickAction(name);
      this.name = name;
      this.title = WorkspaceSession.canonicalSnapshot(title);
      this.subtitle = WorkspaceSession.canonicalSnapshot(subtitle);
      this.timestamp = Math.max(0L, timestamp);
   }

   /**
    * Copies id, name and title from an existing record. The new subtitle is stored without
    * canonicalisation.
    */
   public ItemRecord(ItemRecord source, String subtitle, long timestamp) {
      this.id = source.id;
      this.name = source.name;
      this.title = source.title;
      this.subtitle = subtitle;
      this.timestamp = Math.max(0L, timestamp);
   }
}

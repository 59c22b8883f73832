package de.melbetia.app.model;

public class DSPImageGalleryItem implements Comparable<DSPImageGalleryItem> {

   private Long    id;
   private Long    fkArticle;
   private Long    fkPaper;
   private String  copyright;
   private String  imageKey;
   /**
    * Nullable; when either compared item has none, compareTo ignores sortOrder for both items and
    * orders them by id instead.
    */
   private Integer sortOrder;
   private String  imageDescription;

   public DSPImageGalleryItem() {

   }

   public Long getId() {

      return this.id;
   }

   public void setId(Long id) {

      this.id = id;
   }

   public Long getFkArticle() {

      return this.fkArticle;
   }

   public void setFkArticle(Long fkArticle) {

      this.fkArticle = fkArticle;
   }

   public Long getFkPaper() {

      return this.fkPaper;
   }

   public void setFkPaper(Long fkPaper) {

      this.fkPaper = fkPaper;
   }

   public String getCopyright() {

      return this.copyright;
   }

   public void setCopyright(String copyright) {

      this.copyright = copyright;
   }

   public String getImageKey() {

      return this.imageKey;
   }

   public void setImageKey(String imageKey) {

      this.imageKey = imageKey;
   }

   public Integer getSortOrder() {

      return this.sortOrder;
   }

   public void setSortOrder(Integer sortOrder) {

      this.sortOrder = sortOrder;
   }

   public String getImageDescription() {

      return this.imageDescription;
   }

   public void setImageDescription(String imageDescription) {

      this.imageDescription = imageDescription;
   }

   /**
    * Equality is by id alone; every other field is ignored. An item without id equals none.
    */
   @Override
   public boolean equals(Object o) {

      boolean result = false;

      if (o != null) {

         if (o instanceof DSPImageGalleryItem) {

            result = this.id != null && this.id.equals(((DSPImageGalleryItem)o).id);
         }
      }

      return result;
   }

   @Override
   public int hashCode() {

      // A null id hashes to 0; equal items always share a non-null id, so their hashes agree.
      return id != null ? id.hashCode() : 0;
   }

   @Override
   public int compareTo(DSPImageGalleryItem i) {

      // The argument is compared against this, which gives descending order: this.sortOrder 1 and
      // i.sortOrder 3 yield 3.compareTo(1) > 0, so this item sorts after i. The id fallback
      // dereferences both ids, so both need to be set.
      if (this.sortOrder != null && i.sortOrder != null) {

         return i.sortOrder.compareTo(this.sortOrder);
      } else {

         return i.id.compareTo(this.id);
      }
   }
}

/*
 * Lets rules read and write a MultiselectCodeBaseField as a List<String>, while the entity stores
 * the selected code element references as one concatenated string. Writes accept an array, a List,
 * another Collection or a String, and CodeElementUtil turns each into the concatenated form before
 * it reaches the entity. Reads return a list view with no state of its own. Each query re-parses
 * the stored string. Each mutation parses a fresh list, changes it and writes the whole list back
 * through setValue, so the stored string is the only copy of the data.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.decisiontable.model.CodeElementUtil;
import hu.pridatra.webdp.util.Assert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A többválasztós kódbázisos mezőt kezelő {@link EntityDescriptorItemValueResolver} leszármazott.
 * 
 */
public class MultiselectCodeBaseFieldValueResolver extends EntityDescriptorItemValueResolver {

  /**
   * Konstruktor.
   * 
   * @param entity a kezelt entitás
   * @param item az entitás mezőleírója
   * @param businessEntityManager a BusinessEntityManager implementációja
   * @param fieldTypeProviderManager a FieldTypeProviderManager implementációja
   */
  public MultiselectCodeBaseFieldValueResolver(BusinessEntityHolder<?> entity, BusinessEntityDescriptorItem item,
      BusinessEntityManager businessEntityManager, FieldTypeProviderManager fieldTypeProviderManager) {
    super(entity, item, businessEntityManager, fieldTypeProviderManager);
    init();
  }

  /**
   * Teljes paraméterű konstruktor.
   * 
   * @param entity a kezelt entitás
   * @param item az entitás mezőleírója
   * @param businessEntityManager a BusinessEntityManager implementációja
   * @param fieldTypeProviderManager a FieldTypeProviderManager implementációja
   * @param isReadOnly a szülő resolvernek átadott readonly jelző
   */
  public MultiselectCodeBaseFieldValueResolver(BusinessEntityHolder<?> entity, BusinessEntityDescriptorItem item,
      BusinessEntityManager businessEntityManager, FieldTypeProviderManager fieldTypeProviderManager,
      boolean isReadOnly) {
    super(entity, item, businessEntityManager, fieldTypeProviderManager, isReadOnly);
    init();
  }

  /**
   * Ellenőrzi, hogy a mező típusa MultiselectCodeBaseField.
   */
  protected void init() {
    // Compares the enum constant's name with the item's field type string; on a mismatch the
    // Assert fails, with both type names in its message.
    Assert.isTrue(FieldType.MultiselectCodeBaseField.name().equals(getItem().getFieldType()),
        "MultiselectCodeBaseFieldValueResolver can only handle fields with field type " + FieldType.MultiselectCodeBaseField.name()
            + ", but the field's field type is " + getItem().getFieldType());
  }

  @Override
  public Class<?> getType() {
    // Rules see a List, but the entity holds a string, so setValueToVariable coerces to
    // super.getType() rather than to this type.
    return List.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void setValueToVariable(Object value) {
    String convertedValue = null;
    if (value != null) {
      // if array, convert to list
      if (value.getClass().isArray()) {
        // Object arrays are wrapped as a List first, so that they take the List branch below.
        value = Arrays.asList((Object[]) value);
      }

      // The casts to String collections are unchecked, so element types are never verified. A
      // String input is parsed into reference names and joined again, which brings it to the same
      // concatenated form. Any other type, like a null input, leaves convertedValue null.
      if (value instanceof List) {
        convertedValue = createStringValue((List<String>) value);
      } else if (value instanceof Collection) {
        convertedValue = createStringValue(new ArrayList<String>((Collection<String>) value));
      } else if (value instanceof String) {
        convertedValue = createStringValue(CodeElementUtil.getCodeElementReferenceNames((String) value, true));
      }

    }
    setValueForEntity(handleTypeCoercion(super.getType(), convertedValue, getName()));
  }

  /**
   * A paraméterként kapott kódelem referenciákból létrehozza a konkatenált {@link String}-et.
   * 
   * @param codeElementReferenceNames a konkatenálandó referencianevek
   * @return az eredményül kapott {@link String}
   */
  protected String createStringValue(List<String> codeElementReferenceNames) {
    // getValueAsList parses this output back, so the joining here and the parsing there must stay
    // in step.
    return CodeElementUtil.createStringValueFromList(codeElementReferenceNames, true, true);
  }

  @Override
  public List<String> getValue() {
    // A null stored value yields null rather than an empty list. Otherwise each call returns a new
    // view object, but every view reads the same stored string.
    return super.getValue() == null ? null : new MultiSelectCodeBaseList();
  }

  /**
   * A MultiselectCodeBaseFieldValueResolver saját belső List megvalósítása.
   */
  protected class MultiSelectCodeBaseList implements List<String> {

    @Override
    public int size() {
      // Every read method re-parses the stored string, so each call costs a parse and also sees
      // changes made through any other path.
      return getValueAsList().size();
    }

    @Override
    public boolean isEmpty() {
      return getValueAsList().isEmpty();
    }

    @Override
    public boolean contains(Object o) {
      return getValueAsList().contains(o);
    }

    @Override
    public Iterator<String> iterator() {
      return getValueAsList().iterator();
    }

    @Override
    public Object[] toArray() {
      return getValueAsList().toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
      return getValueAsList().toArray(a);
    }

    @Override
    public boolean add(String e) {
      // All mutators follow this pattern and return the result of the underlying list operation.
      // Example: with a and b stored, add("c") parses [a, b], makes [a, b, c] and stores the
      // joined form of that list.
      List<String> values = getValueAsList();
      boolean res = values.add(e);
      setValue(values);
      return res;
    }

    @Override
    public boolean remove(Object o) {
      List<String> values = getValueAsList();
      boolean res = values.remove(o);
      setValue(values);
      return res;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
      return getValueAsList().containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends String> c) {
      List<String> values = getValueAsList();
      boolean res = values.addAll(c);
      setValue(values);
      return res;
    }

    @Override
    public boolean addAll(int index, Collection<? extends String> c) {
      List<String> values = getValueAsList();
      boolean res = values.addAll(index, c);
      setValue(values);
      return res;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
      List<String> values = getValueAsList();
      boolean res = values.removeAll(c);
      setValue(values);
      return res;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
      List<String> values = getValueAsList();
      boolean res = values.retainAll(c);
      setValue(values);
      return res;
    }

    @Override
    public void clear() {
      // Clearing passes null, not an empty list, so the stored value becomes the coercion of null,
      // as with a null input.
      setValue(null);
    }

    @Override
    public String get(int index) {
      return getValueAsList().get(index);
    }

    @Override
    public String set(int index, String element) {
      List<String> values = getValueAsList();
      String res = values.set(index, element);
      setValue(values);
      return res;
    }

    @Override
    public void add(int index, String element) {
      List<String> values = getValueAsList();
      values.add(index, element);
      setValue(values);
    }

    @Override
    public String remove(int index) {
      List<String> values = getValueAsList();
      String res = values.remove(index);
      setValue(values);
      return res;
    }

    @Override
    public int indexOf(Object o) {
      return getValueAsList().indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
      return getValueAsList().lastIndexOf(o);
    }

    @Override
    public ListIterator<String> listIterator() {
      // The default List.sort, which Collections.sort also uses, writes back through listIterator,
      // so sorting this view throws UnsupportedOperationException.
      throw new UnsupportedOperationException("MultiSelectCodeBaseList doesn't support list iterators!");
    }

    @Override
    public ListIterator<String> listIterator(int index) {
      throw new UnsupportedOperationException("MultiSelectCodeBaseList doesn't support list iterators!");
    }

    @Override
    public List<String> subList(int fromIndex, int toIndex) {
      throw new UnsupportedOperationException("MultiSelectCodeBaseList doesn't support sub lists!");
    }

    @Override
    public String toString() {
      // Reads the outer resolver's raw stored string; calling this class's own getValue would only
      // return another view.
      return (String) MultiselectCodeBaseFieldValueResolver.super.getValue();
    }
  }

  protected List<String> getValueAsList() {
    // Assumes the stored value is a String. Mutators change the parsed list in place, so they rely
    // on the list it returns accepting changes.
    String value = (String) super.getValue();
    return CodeElementUtil.getCodeElementReferenceNames(value, true);
  }

}

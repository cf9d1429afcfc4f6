package mcdr.test.utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mcdr.objects.extraction.CaffeObjectMotionImageSocketExtractor;
import mcdr.preprocessing.transformation.SequenceMocapConvertor;
import mcdr.sequence.SequenceMocap;

import messif.objects.LocalAbstractObject;
import messif.objects.util.StreamGenericAbstractObjectIterator;

/**
 * Objects by their locators, each under the category of its locator.
 */
public class ObjectMgmt {
	private static final String LOCATOR_REG_EXP = "_|\\.";

	private final ObjectCategoryMgmt categoryMgmt;
	private final Map<String, LocalAbstractObject> objects = new LinkedHashMap<>();
	private final Set<ObjectCategoryMgmt.Category> categories = new LinkedHashSet<>();

	public ObjectMgmt(ObjectCategoryMgmt categoryMgmt) {
		this.categoryMgmt = categoryMgmt;
	}

	public void read(Class<? extends LocalAbstractObject> objectClass, String fileName) throws IOException {
		read(objectClass, fileName, null, null, null, null, false);
	}

	/**
	 * Reads the objects of the file.
	 * 
	 * @param selectedCategoryIds only objects of these categories are read, null for all
	 * @param ignoredCategoryIds objects of these categories are skipped, null for none
	 * @param selectedLocators only these objects are read, null for all
	 * @param convertors each mocap sequence read is passed through them, null for none
	 * @param printCount whether the number of objects read is printed
	 */
	public void read(Class<? extends LocalAbstractObject> objectClass, String fileName, String[] selectedCategoryIds, String[] ignoredCategoryIds,
			Set<String> selectedLocators, List<SequenceMocapConvertor<SequenceMocap<?>>> convertors, boolean printCount) throws IOException {
		StreamGenericAbstractObjectIterator<LocalAbstractObject> objectIterator = new StreamGenericAbstractObjectIterator<>(objectClass, fileName);
		int count = 0;
		while (objectIterator.hasNext()) {
			LocalAbstractObject object = objectIterator.next();
			String categoryId = parseObjectCategoryId(object);
			if ((selectedCategoryIds != null && !Arrays.asList(selectedCategoryIds).contains(categoryId))
					|| (ignoredCategoryIds != null && Arrays.asList(ignoredCategoryIds).contains(categoryId))
					|| (selectedLocators != null && !selectedLocators.contains(object.getLocatorURI()))) {
				continue;
			}
			if (convertors != null) {
				object = CaffeObjectMotionImageSocketExtractor.normalizeSequence((SequenceMocap<?>) object, convertors);
			}
			addObject(object, Set.of(categoryMgmt.getOrCreateObjectCategory(categoryId)));
			count++;
		}
		objectIterator.close();
		if (printCount) {
			System.out.println("Read " + count + " objects from " + fileName);
		}
	}

	public void addObject(LocalAbstractObject object, Set<ObjectCategoryMgmt.Category> objectCategories) {
		objects.put(object.getLocatorURI(), object);
		categories.addAll(objectCategories);
	}

	public Collection<LocalAbstractObject> getObjects() {
		return objects.values();
	}

	public LocalAbstractObject getObjectByLocator(String locator) {
		return objects.get(locator);
	}

	public Set<String> getLocators() {
		return objects.keySet();
	}

	public int getObjectCount() {
		return objects.size();
	}

	public Set<ObjectCategoryMgmt.Category> getCategories() {
		return categories;
	}

	public static String parseObjectCategoryId(String locator) {
		return locator.split(LOCATOR_REG_EXP)[1];
	}

	public static String parseObjectCategoryId(LocalAbstractObject object) {
		return parseObjectCategoryId(object.getLocatorURI());
	}

	public static String parseObjectParentSequenceId(String locator) {
		return locator.split(LOCATOR_REG_EXP)[0];
	}

	public static int parseObjectOffset(String locator) {
		return Integer.parseInt(locator.split(LOCATOR_REG_EXP)[2]);
	}

	public static int parseObjectLength(String locator) {
		return Integer.parseInt(locator.split(LOCATOR_REG_EXP)[3]);
	}
}

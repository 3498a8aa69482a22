(function runTransformScript(source, map, log, target) {

	function setValue(targetElement, sourceElement, fieldName) {
		targetElement.setValue(sourceElement.toString());
	}

	function setChoiceValue(targetElement, sourceElement, fieldName) {
		// An empty choice keeps the target's default
		if (!sourceElement.nil()) {
			targetElement.setValue(sourceElement.toString());
		}
	}

	function setDateTimeValue(targetElement, sourceElement, fieldName) {
		// Values arrive in the internal format, yyyy-MM-dd HH:mm:ss (UTC)
		if (!sourceElement.nil()) {
			targetElement.setValue(new GlideDateTime(sourceElement.toString()).getValue());
		}
	}

	function setReferenceValue(targetElement, sourceElement, fieldName) {
		// The source holds the sys_id of the referenced record
		if (!sourceElement.nil()) {
			targetElement.setValue(sourceElement.toString());
		} else {
			log.info('No reference given for ' + fieldName);
		}
	}

//##REPLACE WITH FIELD MAPPINGS##
})(source, map, log, target);

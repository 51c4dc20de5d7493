package norbelio.attachments;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XDataException;
import com.evnoria.ui.UiModuleException;
import com.evnoria.ui.UimHelper;

/**
 * The files attached to a company (entity phinza.D.coCompany): input &lt;companyNo&gt;; the
 * files are named version_seq_name as AttachmentsUtil reads them:
 * &lt;companyNo&gt;_&lt;upload time in ms&gt;_&lt;file name&gt;.
 */
public class CompanyAttachmentsUIM extends AttachmentsUIM {
	private static final long serialVersionUID = 1L;

	public CompanyAttachmentsUIM() throws UiModuleException {
	}

	@Override
	protected String getCompleteEntityHeaderName() {
		return "phinza.D.coCompany";
	}

	@Override
	protected boolean isAttachmentAllowed(UimHelper uh) {
		// Any user who reaches the module may attach files to a company.
		return true;
	}

	@Override
	protected String getFileFormattingOption(UimHelper uh) throws UiModuleException, XDataException {
		// The time in ms keeps two uploads for one company apart, e.g. company 1042 at 1500 ms
		// gives 1042_1500; uploads in the same millisecond share a prefix.
		return uh.getMandatoryInput("companyNo") + "_" + System.currentTimeMillis();
	}

	@Override
	protected String getPageHeading(UimHelper uh) throws EvnoriaException {
		return "Documents of " + uh.getXml(ATTACHMENT_HEADER_DATA, 2).getText("/*/coCompany/companyName");
	}
}

/*
 * Keeps certificates in an in-memory list. Add stores a new certificate object and returns its
 * index, and reads and removals by index go straight to that list.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElMemoryCertStorage extends TElCustomCertStorage
{
	ArrayList FCertificates = new ArrayList();

	public TElMemoryCertStorage(TObject Owner)
	{
	}

	public int GetCount()
	{
		return FCertificates.GetCount();
	}

	public TElX509Certificate GetCertificate(int Index)
	{
		return (TElX509Certificate)FCertificates.GetItem(Index);
	}

	/** Adds a copy of the certificate; its private key only if CopyPrivateKey. */
	public int Add(TElX509Certificate Certificate, boolean CopyPrivateKey)
	{
		TElX509Certificate Cert = new TElX509Certificate();
		// The new object points at the same certificate field as the given one, so both share that
		// certificate object.
		Cert.FCertificate = Certificate.FCertificate;
		// Without CopyPrivateKey the stored entry has no private key, so signers looking for one
		// skip it.
		if (CopyPrivateKey)
			Cert.FPrivateKey = Certificate.FPrivateKey;
		return FCertificates.Add(Cert);
	}

	public void Remove(int Index)
	{
		FCertificates.RemoveAt(Index);
	}
}

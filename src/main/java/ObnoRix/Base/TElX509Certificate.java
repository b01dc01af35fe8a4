package ObnoRix.Base;

import org.freepascal.rtl.TObject;

public class TElX509Certificate extends TObject
{
	java.security.cert.X509Certificate FCertificate;
	java.security.PrivateKey FPrivateKey;
}

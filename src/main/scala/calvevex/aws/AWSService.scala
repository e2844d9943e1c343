package calvevex.aws

/** An AWS service, by the name that Signature Version 4 signs for. */
case class AWSService(signingName: String)

object AWSService {
  val EXECUTE_API = AWSService("execute-api")
}

/*
 * Eagerly created singleton that holds four shared ReadWriteLockAwareMap registries. They map URL
 * suffix to AbstractTaskCreator, URL suffix to process id, process id to WSDL Document, and
 * process id to process name. Each map is created once in the private constructor, and each getter
 * returns that same instance. Callers therefore change shared state directly, and any coordination
 * between writers and readers has to come from ReadWriteLockAwareMap or from the callers
 * themselves.
 */
package com.seldevia.bps.inbound;

import com.seldevia.bps.utils.ReadWriteLockAwareMap;

import org.w3c.dom.Document;

public class WebServiceGlobalResources
{
  /**
   * Public field that can be read directly; getInstance returns this same object.
   */
  public static final WebServiceGlobalResources instance = new WebServiceGlobalResources();
  private ReadWriteLockAwareMap<String, AbstractTaskCreator> urlSuffixToTaskCreatorMap;
  private ReadWriteLockAwareMap<String, String> urlSuffixToProcessIdMap;
  private ReadWriteLockAwareMap<String, Document> processIDToWSDLDocumentMap;
  private ReadWriteLockAwareMap<String, String> processIdToNameMap;

  public static WebServiceGlobalResources getInstance()
  {
    return instance;
  }

  private WebServiceGlobalResources()
  {
    urlSuffixToTaskCreatorMap = new ReadWriteLockAwareMap<String, AbstractTaskCreator>();
    urlSuffixToProcessIdMap = new ReadWriteLockAwareMap<String, String>();
    processIDToWSDLDocumentMap = new ReadWriteLockAwareMap<String, Document>();
    processIdToNameMap = new ReadWriteLockAwareMap<String, String>();
  }

  public ReadWriteLockAwareMap<String, AbstractTaskCreator> getUrlSuffixToTaskCreatorMap()
  {
    return urlSuffixToTaskCreatorMap;
  }

  public ReadWriteLockAwareMap<String, String> getUrlSuffixToProcessIdMap() {
    return urlSuffixToProcessIdMap;
  }

  public ReadWriteLockAwareMap<String, Document> getProcessIDToWSDLDocumentMap() {
    return processIDToWSDLDocumentMap;
  }

  public ReadWriteLockAwareMap<String, String> getProcessIdToNameMap() {
    return processIdToNameMap;
  }
}
